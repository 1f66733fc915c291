/*
 * setLoading stores the flag at once and posts each change to the main thread, where whichever
 * listener is registered when the post runs hears it.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.os.Handler;

/**
 * One loading flag. Its one registered listener hears each change, on the context's main thread.
 */
public class LoadingState {
    public interface LoadingStateChangeListener {
        void onLoadingStateChanged(boolean loading);
    }

    private final Handler handler;
    private LoadingStateChangeListener listener;
    private boolean loading;

    public LoadingState(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void registerListener(LoadingStateChangeListener listener) {
        this.listener = listener;
    }

    public void unregisterListener() {
        listener = null;
    }

    public void setLoading(boolean loading) {
        // Repeated values are ignored, so true, true, then false posts two notices.
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        // Each post reports the value it was made with.
        handler.post(() -> {
            if (listener != null) {
                listener.onLoadingStateChanged(loading);
            }
        });
    }
}
