package lv.inbox.mailapp.util;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;

/** Reports one activity's starts and stops to Google Analytics under the given tracking id. */
public class GaTracker {
    private final Activity activity;

    public GaTracker(Activity activity, String trackingId) {
        this.activity = activity;
        GoogleAnalytics.getInstance(activity).newTracker(trackingId);
    }

    public void trackActivityStart() {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public void trackActivityStop() {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }
}
