// Stand-in for Google Analytics (play-services-analytics is not served here): it records each
// activity start and stop as "start:Name" / "stop:Name" in hits, and sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public final List<String> hits = new ArrayList<>();
    public String trackingId;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void newTracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void reportActivityStart(Activity activity) {
        hits.add("start:" + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        hits.add("stop:" + activity.getClass().getSimpleName());
    }
}
