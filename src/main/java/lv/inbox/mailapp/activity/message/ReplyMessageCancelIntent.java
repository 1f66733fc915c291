/*
 * Handles the delete action from a message notification. It cancels that notification and moves
 * the message to trash through MessageUtils, using the notification id as the envelope row id. It
 * then clears the summary if needed and drops the id from the pending row ids. onStartCommand runs
 * on the main thread, records the startId and delays the first start by 400 ms. onHandleIntent
 * then runs on the worker thread and does its work only once per instance.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;

/**
 * Delete from notification push
 */
public class ReplyMessageCancelIntent extends IntentService {

    private static final String TAG = ReplyMessageCancelIntent.class.getName();

    /**
     * Static, so it holds the latest startId across instances. It is written on the main thread
     * only.
     */
    private static int lastStartId;
    private boolean serviceIsActive;
    @Inject
    public AppConf appConf;
    @Inject
    public RXEnvelopeDataSource.Factory rxenvelopeDatasource;

    public ReplyMessageCancelIntent() {
        super("ReplyMessageCancelIntent");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
    }

    /**
     * On the first start, sleep blocks the calling thread for 400 ms. An interrupt is ignored and
     * the start proceeds.
     */
    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        try {
            Log.d(TAG, "on delete " + startId);
            lastStartId = startId;
            if (startId == 1) {
                Thread.sleep(400);
            }
        } catch (InterruptedException ignored) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        // Work happens only for the first intent this instance handles, the one of startId 1.
        // Later starts, including a second start that arrives before handling, do nothing.
        if (!serviceIsActive) {
            serviceIsActive = true;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Falls back to -1 when the intent carries no id.
            int notifyId = intent.getIntExtra("key_notify_id", -1);
            // On Nougat and later, if the notification is no longer on the status bar, nothing is
            // cancelled or trashed.
            if (AndroidUtils.isPostNougat() && MessageUtils.isDeletedNotification(notificationManager, notifyId)){
                return;
            }

            notificationManager.cancel(notifyId);
            Account account = intent.getParcelableExtra("ACCOUNT");
            // notifyId is widened to long and used as the envelope row id.
            moveToTrash(notifyId, account);
            MessageUtils.deleteSummeryNotification(notificationManager);
            MessageUtils.deleteNewRowId(getApplicationContext(), notifyId);
        }
    }

    private void moveToTrash(int notifyId, Account account) {
        final RXEnvelopeDataSource rxEnvelopeDataSource = rxenvelopeDatasource.create(account.name);
        MessageUtils.moveToTrash(this, appConf, new long[]{notifyId}, account, rxEnvelopeDataSource);
    }
}
