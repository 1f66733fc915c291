/*
 * Turns a new-mail broadcast into a system notification. It reads the Message, Envelope and
 * Account extras, records the row id as pending in Prefs, and builds a per-message notification
 * with reply and delete actions, plus a group summary from Nougat on. A shared counter numbers the
 * notifications and is reset when none are showing; a time threshold kept in Prefs decides whether
 * the alert sounds and vibrates or stays silent. If posting throws a SecurityException, the
 * notifications are rebuilt on the silent channel and posted again.
 */
package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.NotificationRoutingActivity;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;

import org.jsoup.Jsoup;

/*
	Handles incoming messages and shows a notification for them.
*/
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String PUSH_MAILBOX = "PUSH_MAILBOX";
    public static final String GROUP_KEY_EMAILS = "group_key_emails";
    public static final String MESSAGE_UID = "MESSAGE_UID";
    public static final String MESSAGE = "MESSAGE";
    public static final String ACCOUNT = "ACCOUNT";
    public static final String ENVELOPE = "ENVELOPE";
    public static final String NEW_ROW_IDS = "NEW_ROW_IDS";
    private static final String TAG = NotificationBroadcastReceiver.class.getName();
    private static final String KEY_TEXT_REPLY = "key_text_reply";
    private static final String OUTLOOK = "(?s)<style>.Mso(.*?)<\\/style>";
    private static final String MULTIPLES_SPACE = "\\s{2,}";
    /**
     * A fixed id and request code for the group summary, so each new summary replaces the previous
     * one instead of stacking.
     */
    public static final int bundleNotificationId = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();

        if (extras == null) {
            Log.e(TAG, "Recieved NULL intent");
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Must run before incr(): it resets the counter when nothing is showing, and only a
        // resulting value of 1 makes the group summary get posted below.
        clearCounter(context, mNotificationManager);
        NotificationCounter counter = new NotificationCounter(context);
        int incr = counter.incr();

        final long rowId = extras.getLong(EnvelopeListFragment.ENVELOPE_ROWID);
        final Intent clearNotificationIntent = new Intent(context, NotificationRemovalBroadcastReceiver.class);
        // The row id cast to int serves as notification id and PendingIntent request code
        // throughout, so each message row gets its own notification and intents.
        clearNotificationIntent.putExtra(ReplyIntentService.KEY_NOTIFY_ID, (int) rowId);
        clearNotificationIntent.setAction("notification.CLEAR_NOTIFICATION");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        Prefs prefs = MailAppApplication.getComponent(context).prefs();
        // Recorded before the click intent reads getPengingRowIds, so the list passed to the
        // routing activity includes this row.
        prefs.putPengingRowid(rowId);

        // The MESSAGE, ACCOUNT and ENVELOPE extras are required; a missing one ends in a
        // NullPointerException further down.
        final Message message = (Message) intent.getSerializableExtra(MESSAGE);
        final Account account = intent.getParcelableExtra(ACCOUNT);
        Envelope envelope = (Envelope) intent.getSerializableExtra(ENVELOPE);

        Intent mClickIntent = new Intent(context, NotificationRoutingActivity.class);
        mClickIntent.putExtras(extras);
        mClickIntent.putExtra(NEW_ROW_IDS, prefs.getPengingRowIds());


        Intent replyIntent = new Intent(context, ReplyIntentService.class).putExtra(ReplyIntentService.KEY_NOTIFY_ID, (int) rowId).putExtra(MESSAGE, message).putExtra(ACCOUNT, account);
        // FLAG_UPDATE_CURRENT refreshes the extras if a reply intent for this row id already
        // exists.
        PendingIntent replyPendingIntent = PendingIntent.getService(context, (int) rowId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.reply, context.getString(R.string.reply), replyPendingIntent).build();

        Intent clearReplyNotificationIntent = new Intent(context, ReplyMessageCancelIntent.class);
        clearReplyNotificationIntent.putExtra(ReplyIntentService.KEY_NOTIFY_ID, (int) rowId);
        clearReplyNotificationIntent.putExtra(ACCOUNT, account);

        clearReplyNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Shares its request code with the reply intent but targets another class, so the two
        // PendingIntents stay distinct; FLAG_CANCEL_CURRENT replaces any earlier one for this row.
        PendingIntent pendingReplyNotificationIntent = PendingIntent.getService(context, (int) rowId, clearReplyNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Strips HTML to plain text, then collapses runs of two or more whitespace characters into
        // one space, e.g. a three-space gap becomes one space.
        String bodyText = Jsoup.parse(message.getMessageText()).text();
        bodyText = bodyText.replaceAll(MULTIPLES_SPACE, " ");

        NotificationCompat.Builder  notificationBuilderGroup = new NotificationCompat.Builder(context);

        // The summary exists only from Nougat on, at minimum priority; its fixed request code with
        // FLAG_UPDATE_CURRENT makes its click open the routing activity with the latest message's
        // extras.
        if(AndroidUtils.isPostNougat()){
            notificationBuilderGroup
                    .setGroup(GROUP_KEY_EMAILS)
                    .setGroupSummary(true)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentIntent(PendingIntent.getActivity(context, bundleNotificationId, mClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The expanded text reuses the plain body and wraps each match of the reply_message
        // string, used as a regex, in br tags so Html.fromHtml puts it on its own line; the
        // account name is the summary line.
        notificationBuilder
                .setContentTitle(envelope.getSubjectWithDefault(context.getString(R.string.no_subject)))
                .setTicker(envelope.getFromAddress())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentInfo(context.getString(R.string.app_name))
                .setDeleteIntent(PendingIntent.getBroadcast(context, (int) rowId, clearNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setContentIntent(PendingIntent.getActivity(context, (int) rowId, mClickIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(false)
                .setNumber(incr)
                .setGroupSummary(false)
                .setGroup(GROUP_KEY_EMAILS)
                .addAction(action)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.delete), pendingReplyNotificationIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(bodyText.replaceAll(context.getString(R.string.reply_message), "<br>" + context.getString(R.string.reply_message) + "<br>"))).setSummaryText(account.name))
                .setContentText(bodyText);

        if(AndroidUtils.isPostLollipop()) {
            notificationBuilder.setColor(context.getResources().getColor(R.color.notify_color));
        }

        //setup sound
        Uri tone = prefs.getNotificationTone();
        boolean passThreshold = passThreshold(prefs);

        boolean unsetSoundDefault = false;

        // Before Oreo a custom tone is attached directly, but not inside the threshold or quiet
        // time; the flag stops the default sound from being added later.
        if (passThreshold && !prefs.isQuietTime() && tone != null && !AndroidUtils.isPostO()) {
            //android O sound is set via channel only, SDK Oreo and above
            notificationBuilder.setSound(tone);
            unsetSoundDefault = true; //sound set
        }

        // From Oreo on, sound comes from the channel, so a suppressed alert or a missing default
        // channel switches both notifications to the silent channel.
        if (AndroidUtils.isPostO()) {
            String channelName = ChannelManager.findDefaultChannel(context);

            if (passThreshold && !prefs.isQuietTime() && channelName != null) {
                notificationBuilder.setChannelId(channelName);

                if(AndroidUtils.isPostNougat()){
                    notificationBuilderGroup.setChannelId(channelName);
                }
            } else {
                notificationBuilder.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);
                if(AndroidUtils.isPostNougat()){
                    notificationBuilderGroup.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);
                }
            }
        }

        Notification notif = notificationBuilder.build();
        //Store the Mailbox to the notification to pass information about origin mailbox to the reciever
        notif.extras.putString(PUSH_MAILBOX, extras.getString(PUSH_MAILBOX));
        // These extras are written on the built object, so they exist only on notif and not on the
        // builder.
        notif.extras.putLong(MESSAGE_UID, envelope.getMsguid());

        // Plain assignment replaces whatever flags the builder set with auto-cancel alone.
        notif.flags = Notification.FLAG_AUTO_CANCEL;

        //Setup default
        if (passThreshold && !prefs.isQuietTime()) {
            notif.defaults |= Notification.DEFAULT_VIBRATE;

            if (!unsetSoundDefault) {
                //This flag is set when no custom sound was set
                notif.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        //Show unread counter in notification
        counter.updateBadge(notif, incr);

        try {
            // The summary goes out only on the first counted notification, ahead of the message
            // notification itself.
            if(incr == 1 && AndroidUtils.isPostNougat()) {
                mNotificationManager.notify(bundleNotificationId, notificationBuilderGroup.build());
            }

            mNotificationManager.notify((int) rowId, notif);
        } catch(SecurityException e){
            Log.e(TAG, e.getMessage());

            //retry with the silent notification channel
            if(incr == 1 && AndroidUtils.isPostNougat()) {
                notificationBuilderGroup.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);

                mNotificationManager.notify(bundleNotificationId, notificationBuilderGroup.build());
            }

            // The retry builds fresh Notifications from the builders, so the extras, flags and
            // defaults set directly on notif above are not part of it.
            notificationBuilder.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);
            mNotificationManager.notify((int) rowId, notificationBuilder.build());
        }
    }

    /*
        Resets the notification counter when no notifications are active.
    */
    private void clearCounter(Context context, NotificationManager manager){

        if(AndroidUtils.isPostM()){
            StatusBarNotification[] activeNotifications = manager.getActiveNotifications();

            // Runs only from Marshmallow on, where active notifications can be queried; on earlier
            // versions the counter is never reset here.
            if(activeNotifications.length<1){
                NotificationCounter counter = new NotificationCounter(context);
                counter.reset();
            }
        }
    }

    /*
        Check if we are pass threshold and notification should occur
    */
    private boolean passThreshold(Prefs p) {
        long now = System.currentTimeMillis();
        long lastReceivedTime = p.getThreshold();

        // The current time is stored before the comparison, so every call restarts the window.
        // Example: with a 5000 ms gap, a previous time of 10000 and now 14000, 15000 < 14000
        // fails, the alert is silent, and 14000 becomes the new reference.
        p.storeThreshold(now);

        if (lastReceivedTime + p.getThresholdBetweenNotificationsMiliseconds() < now) {
            //Enough time has passed since the previous notification
            return true;
        }
        return false;
    }
}
