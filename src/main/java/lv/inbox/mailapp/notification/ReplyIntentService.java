/*
 * Handles the reply action from a new-mail notification. It marks the message read, removes its
 * notification and its pending row id, closes the system dialogs and opens ComposeActivity in
 * reply mode for the message and account carried in the intent. Dependencies are injected in
 * onCreate before any intent reaches onHandleIntent, which runs on the IntentService worker
 * thread.
 */
package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public class ReplyIntentService extends IntentService {

    private static final String TAG = ReplyIntentService.class.getName();

    public static final String KEY_TEXT_REPLY = "key_text_reply";
    public static final String KEY_NOTIFY_ID = "key_notify_id";

    private Account  account;
    @Inject public RXEnvelopeDataSource.Factory rxenvelopeDatasource;
    @Inject public AppConf appConf;

    /**
     * Static, so every instance shares it; onStartCommand overwrites it on each start before
     * handing the intent to IntentService.
     */
    private static int lastStartId;
    private boolean serviceIsActive;

    public ReplyIntentService() {
        super("ReplyIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
    }

    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // startId is 1 only for the first start of a running instance. onHandleIntent acts on
            // that first intent alone and ignores later taps until the service is destroyed.
            ReplyIntentService.lastStartId = startId;
            if (lastStartId == 1) {
                //short delay before the first start request is handled
                Thread.sleep(400);
            }

        } catch (InterruptedException e) {
        }
        // The superclass queues the intent for onHandleIntent and returns the IntentService start
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onHandleIntent(Intent intent) {
        if(!serviceIsActive) {
            serviceIsActive = true;

            // Defaults to -1 when the extra is missing; otherwise it is the notification id, the
            // row id the receiver cast to int.
            int mailId = intent.getIntExtra(KEY_NOTIFY_ID, -1);
            // Assigned before markAsReadMessage, which reads this field.
            account = intent.getParcelableExtra(NotificationBroadcastReceiver.ACCOUNT);

            markAsReadMessage(mailId);
            cancelNotification(mailId);

            Intent mainIntent = new Intent();
            // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the
            // compose screen is visible.
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            mainIntent.setClass(this, ComposeActivity.class);
            mainIntent.putExtra(ComposeFragment.MESSAGE, (Message) intent.getSerializableExtra(NotificationBroadcastReceiver.MESSAGE));
            mainIntent.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_REPLY);
            mainIntent.putExtra(Prefs.ACTIVE_USER, account.name);
            // NEW_TASK is needed because the activity is started from a Service context.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            sendBroadcast(it);
            startActivity(mainIntent);

        }

    }

    private void markAsReadMessage(int mailId) {
        // Widens the int id into a single-element long array for MessageUtils.
        MessageUtils.markAsRead(new long[] {mailId}, this, account, appConf);
    }

    /**
     * Cancels the notification and removes its row id from the pending list.
     */
    private void cancelNotification(int mailId) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the same int id the receiver used in notify.
        mNotificationManager.cancel(mailId);
        MessageUtils.deleteNewRowId(getApplicationContext(), mailId);
    }

}
