package lv.inbox.mailapp.notification;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

/** The count of new-mail notifications since the shade was last cleared, kept across processes. */
public class NotificationCounter {
    private static final String COUNT = "count";

    private final SharedPreferences prefs;

    public NotificationCounter(Context context) {
        prefs = context.getSharedPreferences("notification_counter", Context.MODE_PRIVATE);
    }

    public void reset() {
        prefs.edit().putInt(COUNT, 0).apply();
    }

    /** Adds one and returns the new count: 1 for the first notification after a reset. */
    public int incr() {
        int count = prefs.getInt(COUNT, 0) + 1;
        prefs.edit().putInt(COUNT, count).apply();
        return count;
    }

    /** Shows the count as the launcher badge of this notification. */
    public void updateBadge(Notification notification, int count) {
        notification.number = count;
    }
}
