package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import rx.Observer;

/**
 * Asks MailSyncAdapter for one kind of sync. A given loading observer hears true at once; the
 * sync's SYNC_STATE broadcasts tell when it ends. A request without an account or context is dropped.
 */
public class MailSyncRequester {
    private static void request(Account account, String authority, Context context, Observer<Boolean> loading, Bundle extras) {
        if (account == null || context == null) {
            return;
        }
        if (loading != null) {
            loading.onNext(true);
        }
        MailSyncAdapter.requestSync(account, authority, extras, context);
    }

    private static Bundle extras(int kind, String folder) {
        Bundle extras = new Bundle();
        extras.putInt(MailSyncAdapter.SYNC_KEY, kind);
        extras.putString(MailSyncAdapter.FOLDER_KEY, folder);
        return extras;
    }

    public void requestFolderSync(Account account, String folder, Context context, Observer<Boolean> loading, String authority) {
        request(account, authority, context, loading, extras(MailSyncAdapter.SYNC_FOLDER, folder));
    }

    public void requestFolderListSync(Account account, Context context, Observer<Boolean> loading, String authority) {
        request(account, authority, context, loading, extras(MailSyncAdapter.SYNC_FOLDER_LIST, null));
    }

    /** force marks the request as the user's own, like a manual sync. */
    public void requestFolderListSync(Account account, String authority, boolean force, Context context) {
        Bundle extras = extras(MailSyncAdapter.SYNC_FOLDER_LIST, null);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, force);
        request(account, authority, context, null, extras);
    }

    public void requestSearchOnServer(String query, Observer<Boolean> loading, Account account, String folder, Context context, String authority) {
        Bundle extras = extras(MailSyncAdapter.SYNC_SEARCH, folder);
        extras.putString(MailSyncAdapter.QUERY_KEY, query);
        request(account, authority, context, loading, extras);
    }

    public void requestLoadMore(Account account, String folder, Context context, Observer<Boolean> loading, String authority) {
        request(account, authority, context, loading, extras(MailSyncAdapter.SYNC_LOAD_MORE, folder));
    }

    /** Sends the op log, then syncs the folder. */
    public void requestSyncToServer(Account account, String authority, String folder, Context context) {
        requestSyncToServer(account, authority, folder, context, 0);
    }

    /** The same, delayMillis from now: the sync that sends a queued message on its send time. */
    public void requestSyncToServer(Account account, String authority, String folder, Context context, long delayMillis) {
        Bundle extras = extras(MailSyncAdapter.SYNC_FOLDER, folder);
        extras.putLong(MailSyncAdapter.DELAY_KEY, delayMillis);
        request(account, authority, context, null, extras);
    }
}
