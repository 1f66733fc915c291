package lv.inbox.mailapp.util.log;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/** Timber tree that hands warnings and errors to Firebase Crashlytics: the message as a log line, the throwable as a non-fatal. */
public class CrashlyticsTree extends Timber.Tree {
    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.WARN;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(tag + ": " + message);
        if (t != null) {
            crashlytics.recordException(t);
        }
    }
}
