package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.github.dmstocking.optional.java.util.Optional;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.sync.MailSyncWorker;
import timber.log.Timber;

/**
 * The mail sync of one account: it first replays the op log to the server, then does the kind
 * of sync named by SYNC_KEY, and broadcasts SYNC_STATE (category: the package name) when it
 * starts and ends.
 */
public class MailSyncAdapter extends AbstractThreadedSyncAdapter {
    /** Fragment argument key of the Account; broadcast extra of the account name. */
    public static final String SYNC_ACCOUNT = "SYNC_ACCOUNT";
    public static final String SYNC_MESSAGE = "SYNC_MESSAGE";
    public static final String SYNC_IS_SYNCING = "SYNC_IS_SYNCING";
    public static final String SYNC_STATE = "SYNC_STATE";
    public static final String SYNC_KEY = "SYNC_KEY";
    public static final String FOLDER_KEY = "FOLDER_KEY";
    public static final String QUERY_KEY = "QUERY_KEY";
    public static final int SYNC_FOLDER_LIST = 1;
    public static final int SYNC_LOAD_MORE = 2;
    public static final int SYNC_SEARCH = 4;
    public static final int SYNC_FOLDER = 512;
    private static final int PAGE = 20;
    private static final Timber.Tree log = Timber.tag("MailSyncAdapter");

    @Inject
    public AppConf appConf;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject
    public FolderSync folderSync;

    public MailSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        MailAppApplication.getComponent(context).inject(this);
    }

    /** Runs the sync in the background through WorkManager. */
    public static void requestSync(Account account, String authority, Bundle extras, Context context) {
        MailSyncWorker.requestSync(context, extras, account);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        if (account == null || extras == null) {
            return;
        }
        int kind = extras.getInt(SYNC_KEY, SYNC_FOLDER_LIST);
        String folder = extras.getString(FOLDER_KEY, "INBOX");
        broadcast(account, "Syncing " + folder, true);
        String result = "Synced " + folder;
        try {
            MailApiService api = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);
            new OpLogDataSource(getContext(), account, appConf).replay(api);
            EnvelopeDataSource envelopes = new EnvelopeDataSource(getContext(), account.name);
            switch (kind) {
                case SYNC_FOLDER:
                    FolderState state = envelopes.getState(folder);
                    envelopes.apply(folder, api.qsync(account.name, folder, state == null ? -1 : state.highestmodseq,
                            state == null ? -1 : state.uidvalidity).toBlocking().single());
                    break;
                case SYNC_LOAD_MORE:
                    envelopes.insert(folder, api.envelopes(account.name, folder, envelopes.oldestUid(folder), PAGE).toBlocking().single());
                    break;
                case SYNC_SEARCH:
                    envelopes.insert(folder, api.search(account.name, folder, extras.getString(QUERY_KEY)).toBlocking().single());
                    break;
                default:
                    folderSync.store(account, api.folders(account.name).toBlocking().single());
            }
        } catch (Exception e) {
            log.w(e, "Sync of %s failed", folder);
            syncResult.stats.numIoExceptions++;
            result = e.getMessage();
        }
        broadcast(account, result, false);
    }

    private void broadcast(Account account, String message, boolean syncing) {
        getContext().sendBroadcast(new Intent(SYNC_STATE)
                .addCategory(getContext().getPackageName())
                .setPackage(getContext().getPackageName())
                .putExtra(SYNC_ACCOUNT, account.name)
                .putExtra(SYNC_MESSAGE, message)
                .putExtra(SYNC_IS_SYNCING, syncing));
    }
}
