package lv.inbox.mailapp.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;

/**
 * The notification channels (Android O and later): the default one sounds and vibrates, the
 * silent one is for quiet time, messages inside the threshold window and retries.
 */
public class ChannelManager {
    public static final String DEFAULT_NOTIFICATION_CHANNEL = "new_mail";
    public static final String SILENT_NOTIFICATION_CHANNEL = "new_mail_silent";

    /** Creates both channels; a tone the app may not read throws SecurityException. */
    public static void init(Context context) {
        if (!AndroidUtils.isPostO()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL,
                context.getString(R.string.channel_new_mail), NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        Uri tone = new Prefs(context).getNotificationTone();
        if (tone != null) {
            channel.setSound(tone, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        manager.createNotificationChannel(channel);

        NotificationChannel silent = new NotificationChannel(SILENT_NOTIFICATION_CHANNEL,
                context.getString(R.string.channel_new_mail_silent), NotificationManager.IMPORTANCE_LOW);
        silent.setSound(null, null);
        silent.enableVibration(false);
        manager.createNotificationChannel(silent);
    }

    /** The default channel's id, or null when it is missing or the user turned it off. */
    public static String findDefaultChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL);
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return null;
        }
        return channel.getId();
    }
}
