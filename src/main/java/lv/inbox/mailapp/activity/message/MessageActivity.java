/*
 * Opens one stored message, and moves it when the move dialog reports a chosen folder. onCreate
 * resolves the account and loads the envelope once. It then hands both, with the row id, to
 * MessageFragment through a FragmentArgs bundle. onFolderSelected reads the same account and
 * envelope fields to move rows out of the envelope's folder. The static requestSyncToServer
 * helpers are the shared way to push op log changes for a folder.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.FragmentArgs;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.MoveToDialogFragment;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The message screen: MessageFragment for the stored envelope of ENVELOPE_ROWID of the account named by
 * ACTIVE_USER (else the active one), with the message menu. A folder chosen in the move dialog moves it.
 */
public class MessageActivity extends AppStateFragmentActivity implements MoveToDialogFragment.FolderChooserDialogListener {
    private static final String TAG = MessageActivity.class.getSimpleName();

    @Inject public AppConf appConf;
    @Inject public EnvelopeDataSource.Factory envelopeFactory;
    @Inject public RXEnvelopeDataSource.Factory rxenvelopeFactory;
    @Inject public RXOpLogDataSource.Factory oplogFactory;

    /**
     * Both fields are set once in onCreate. The envelope's folder is the source of every move.
     */
    private Account account;
    private Envelope envelope;

    /** Asks MailSyncAdapter to send the op log to the server and sync the folder. */
    public static void requestSyncToServer(Account account, String folder, String contentAuthority, Context context) {
        new MailSyncRequester().requestSyncToServer(account, contentAuthority, folder, context);
    }

    public static void requestSyncToServer(EnvelopeKey key, Account account, AppConf appConf, Context context) {
        // Syncs the folder named in the key.
        requestSyncToServer(account, key.folder, appConf.getContentAuthority(), context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before appConf and the factories are read.
        MailAppApplication.getComponent(this).inject(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Account notified = getIntent().getParcelableExtra(NotificationBroadcastReceiver.ACCOUNT);
        // Order of precedence: the account from a notification, then the ACTIVE_USER extra, then
        // the saved active user.
        String name = notified != null ? notified.name : getIntent().getStringExtra(Prefs.ACTIVE_USER);
        account = new Account(name != null ? name : MailAppApplication.getComponent(this).prefs().getActiveUser(), appConf.getAccountType());
        // A missing extra gives -1.
        long rowid = getIntent().getLongExtra(EnvelopeListFragment.ENVELOPE_ROWID, -1);
        // Asks for one row id and takes the single result from index 0.
        envelope = envelopeFactory.create(account.name).getEnvelopes(new long[]{rowid})[0];
        // Only on a fresh start. On recreation the restored MessageFragment keeps its arguments.
        if (savedInstanceState == null) {
            FragmentArgs.ArgBuilder args = FragmentArgs.ArgBuilder.newInstance().setAccount(account).setFolder(envelope.getFolder());
            args.build().putSerializable(EnvelopeListFragment.MESSAGE_ENVELOPE, envelope);
            args.build().putLong(EnvelopeListFragment.ENVELOPE_ROWID, rowid);
            // FROM_MAIN_ACTIVITY is copied from the intent and defaults to false.
            args.build().putBoolean(EnvelopeListFragment.FROM_MAIN_ACTIVITY,
                    getIntent().getBooleanExtra(EnvelopeListFragment.FROM_MAIN_ACTIVITY, false));
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, MessageFragment.newInstance(args))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_view, menu);
        // Calling super keeps the menu items the base activity adds.
        return super.onCreateOptionsMenu(menu);
    }

    /** Moves the message locally and through the op log, syncs, and closes the screen. */
    @Override
    public void onFolderSelected(Folder folder, long[] rowIds) {
        RXEnvelopeDataSource envelopes = rxenvelopeFactory.create(account.name);
        // concat subscribes in order, so the op log move is recorded before the local rows are
        // deleted. If recording fails, the delete never starts.
        envelopes.getMsgUidsByRowIds(rowIds)
                .flatMap(msguids -> Observable.concat(
                        oplogFactory.create(account).moveMessage(envelope.getFolder(), folder.getFullname(), msguids),
                        envelopes.deleteByMsgUids(envelope.getFolder(), msguids)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> {}, e -> Log.e(TAG, "Failed to move the message", e), () -> {
                    // Runs only on completion: it syncs the source folder and then closes the
                    // screen. On error the failure is logged and the screen stays open.
                    requestSyncToServer(account, envelope.getFolder(), appConf.getContentAuthority(), this);
                    finish();
                });
    }
}
