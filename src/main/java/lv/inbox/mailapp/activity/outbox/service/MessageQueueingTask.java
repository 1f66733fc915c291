/*
 * Queues a composed message. fillIntent stores the message, account and action in an intent;
 * execute later reads them back in queue on the io scheduler. queue inserts an outbox row, calls
 * folderSync.outbox, and asks for a server sync delayed until the send time. The new row id
 * reaches the Callback on the main thread.
 */
package lv.inbox.mailapp.activity.outbox.service;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.folders.data.FolderSync;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Puts a composed message into the outbox, to be sent on its "send_on" time (or saved as a draft,
 * action 5) by the next mail sync, which it then asks for. The callback gets the outbox id on the
 * main thread.
 */
public class MessageQueueingTask {
    private static final String TAG = MessageQueueingTask.class.getName();
    /**
     * Extra keys written by fillIntent and read by queue. Both sides must use the same ones.
     */
    private static final String MESSAGE = "MESSAGE";
    private static final String ACCOUNT = "ACCOUNT";
    private static final String ACTION = "ACTION";

    public interface Callback {
        void onQueued(Long outboxId);
    }

    /** The message as composed; stored as the outbox item's payload. */
    public static class MessageData implements Serializable {
        public final String personalFrom;
        public final InternetAddress[] to;
        public final InternetAddress[] cc;
        public final InternetAddress[] bcc;
        public final String subject;
        public final String htmlBody;
        public final ComposeAttachment[] attachments;
        public final String refFolder;
        public final long refMsgUid;
        public final int allowOnDataNetwork;
        /** The chosen sender identity, or null for the account's own address. */
        public final InternetAddress[] from;

        public MessageData(String personalFrom, InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc, String subject,
                           String htmlBody, ComposeAttachment[] attachments, String refFolder, long refMsgUid,
                           int allowOnDataNetwork, InternetAddress[] from) {
            this.personalFrom = personalFrom;
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
            this.subject = subject;
            this.htmlBody = htmlBody;
            this.attachments = attachments;
            this.refFolder = refFolder;
            this.refMsgUid = refMsgUid;
            this.allowOnDataNetwork = allowOnDataNetwork;
            this.from = from;
        }
    }

    private final FolderSync folderSync;
    private final Context context;
    private final Callback callback;

    public MessageQueueingTask(FolderSync folderSync, Context context, Callback callback) {
        this.folderSync = folderSync;
        // Holds the application context, so a queued task does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * The intent passed to execute must have been filled by this method first.
     */
    public static void fillIntent(Intent intent, MessageData message, Account account, int action) {
        intent.putExtra(MESSAGE, message);
        intent.putExtra(ACCOUNT, account);
        intent.putExtra(ACTION, action);
    }

    public void execute(Intent intent) {
        // On failure the error is logged and the callback is not called.
        Observable.fromCallable(() -> queue(intent))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onQueued, e -> Log.e(TAG, "Failed to queue the message", e));
    }

    private long queue(Intent intent) {
        MessageData message = (MessageData) intent.getSerializableExtra(MESSAGE);
        Account account = intent.getParcelableExtra(ACCOUNT);
        // A missing action extra gives 0.
        int action = intent.getIntExtra(ACTION, 0);
        Date now = new Date();
        // Without a "send_on" extra the message is due now.
        Date sendOn = new Date(intent.getLongExtra("send_on", now.getTime()));
        // The new row starts queued, with try count 0 and no error. Its has-attachments flag is
        // true when the attachments array is not empty.
        long id = new OutboxDataSource(context).insert(new OutboxItem(0, action, account.name, message, message.subject, message.to,
                now, 0, OutboxItem.STATUS_QUEUED, null, sendOn,
                message.refFolder, message.refMsgUid, message.allowOnDataNetwork, message.attachments.length > 0, message.from));
        folderSync.outbox(account.name);
        new MailSyncRequester().requestSyncToServer(account, new AppConf(context).getContentAuthority(),
                action == ComposeFragment.ACTION_SAVE_DRAFT ? "INBOX/draft" : "INBOX/sent", context, Math.max(0, sendOn.getTime() - now.getTime()));
        return id;
    }
}
