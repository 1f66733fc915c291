/*
 * Handles pushes from the messaging service in a fixed order. onCreate injects dependencies first.
 * Then, for each message push, the message is fetched, its envelope inserted, the folder's sync
 * requested, its row id read back, and the broadcast sent. The fetch blocks on the thread the
 * service calls this on. An exception at any step, such as a missing key or a network error, ends
 * the handling before the broadcast.
 */
package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.util.Log;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;

/**
 * The mail server's pushes: a new message (mailbox, folder, msguid) is fetched, its envelope stored,
 * the folder's sync asked for, and it goes to NotificationBroadcastReceiver; a new token is
 * registered again for every account.
 */
public class MailMessagingService extends FirebaseMessagingService {
    private static final String TAG = MailMessagingService.class.getName();

    @Inject
    public AppConf appConf;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject
    public NotificationRegistrant.Factory notificationRegistrantFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills the @Inject fields. They stay null until this runs, and both callbacks below use
        // appConf.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // The data keys used are mailbox, folder and msguid, and the mailbox becomes the account
        // name. A missing or non-numeric msguid makes Long.parseLong throw NumberFormatException.
        Account account = new Account(data.get("mailbox"), appConf.getAccountType());
        String folder = data.get("folder");
        // toBlocking().single() waits for the one response, so the steps below run only after the
        // message has arrived.
        Message message = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class)
                .message(account.name, folder, Long.parseLong(data.get("msguid")), "html", false, false, 0)
                .toBlocking().single();
        // The envelope copies the message's header fields, and its flags are set to FLAG_UNSEEN
        // alone.
        Envelope envelope = new Envelope();
        envelope.folder = folder;
        envelope.msguid = message.msguid;
        envelope.subject = message.subject;
        envelope.froms = message.froms;
        envelope.to = message.to;
        envelope.ccs = message.ccs;
        envelope.date = message.date;
        envelope.flags = Envelope.FLAG_UNSEEN;
        EnvelopeDataSource envelopes = new EnvelopeDataSource(this, account.name);
        envelopes.insert(folder, new Envelope[]{envelope});
        // the folder's sync state moves past the message, so a later SEEN change of it is told as such
        new MailSyncRequester().requestFolderSync(account, folder, this, null, appConf.getContentAuthority());
        // insert gives back no id, so the row id is read by folder and msguid, which works only
        // after the insert.
        envelope.rowid = envelopes.rowId(folder, envelope.msguid);
        // Sent last, so the row id it carries points at an envelope already stored.
        sendBroadcast(new Intent(this, NotificationBroadcastReceiver.class)
                .putExtra(EnvelopeListFragment.ENVELOPE_ROWID, envelope.rowid)
                .putExtra(NotificationBroadcastReceiver.MESSAGE, message)
                .putExtra(NotificationBroadcastReceiver.ACCOUNT, account)
                .putExtra(NotificationBroadcastReceiver.ENVELOPE, envelope)
                .putExtra(NotificationBroadcastReceiver.PUSH_MAILBOX, folder));
    }

    @Override
    public void onNewToken(String token) {
        // Each account is registered again without waiting. Results are only logged, so a failed
        // registration is not retried here.
        for (Account account : AccountManager.get(this).getAccountsByType(appConf.getAccountType())) {
            notificationRegistrantFactory.create(account).registerAsync(new NotificationRegistrant.RegistrationListener() {
                @Override
                public void onRegistration(String registrationId) {
                    Log.d(TAG, "Registered " + account.name);
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, "Failed to register " + account.name, e);
                }
            });
        }
    }
}
