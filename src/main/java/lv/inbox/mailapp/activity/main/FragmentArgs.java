/*
 * Reads and writes a fragment's argument Bundle under fixed keys: folder name, sync account,
 * filter flag and query, and an array of message row ids that came from push. FragmentArgs wraps
 * an existing fragment and changes its arguments in place. The nested ArgBuilder fills a new
 * Bundle with the same keys before a fragment exists. Every instance method calls
 * fragment.getArguments() without a null check, so the fragment must already have arguments set.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lv.inbox.mailapp.sync.MailSyncAdapter;

import org.apache.commons.lang3.ArrayUtils;

public class FragmentArgs {
    public static final String FILTER_FLAG_KEY = "FILTER_KEY";
    public static final String FILTER_QUERY = "FILTER_QUERY";

    private final Fragment fragment;

    public static FragmentArgs newInstance(Fragment fragment) {
        return new FragmentArgs(fragment);
    }

    private FragmentArgs(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns null when no ids were stored; the delete loop checks for this, and ArrayUtils.addAll
     * accepts it.
     */
    public long[] getNewIdsFromPush() {
        return fragment.getArguments().getLongArray("NEW_ROW_IDS");
    }

    public void deleteShowingIdFromPush(long messageId) {
        long[] ids = getNewIdsFromPush();

        // With no ids stored there is nothing to delete. After a removal the same index is read
        // again, since the next id moved into it.
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i]==messageId){
                // Example with ids {5, 7, 5} and messageId 5: index 0 matches and ids becomes {7,
                // 5}. Then i steps back to 0 and reads 7. Next, index 1 matches and leaves {7}.
                // The Bundle is rewritten after each removal.
                ids = ArrayUtils.remove(ids, i--);
                unsetNewIdsFromPush();
                fragment.getArguments().putLongArray("NEW_ROW_IDS", ids);
            }
        }

    }

    public void addShowingIdFromPush(long[] newIds) {
        if (newIds.length>0){
            // With no stored ids, addAll returns just a copy of newIds; duplicates are kept, and
            // an empty newIds leaves the stored array untouched.
            long[] ids = ArrayUtils.addAll(getNewIdsFromPush(), newIds);
            unsetNewIdsFromPush();
            fragment.getArguments().putLongArray("NEW_ROW_IDS", ids);
        }
    }

    public String getFolder() {
        // Falls back to INBOX when no folder name is stored.
        String folderName = fragment.getArguments().getString("FOLDER_KEY", "INBOX");
        if (folderName != null) {
            return folderName;
        }
        return "INBOX";
    }

    public Account getAccount() {
        return fragment.getArguments().getParcelable(MailSyncAdapter.SYNC_ACCOUNT);
    }

    public String getAccountName() {
        Account account = getAccount();
        if (account != null) {
            return account.name;
        } else {
            return null;
        }
    }

    /**
     * Writes into the current arguments Bundle and then passes that same Bundle back to
     * setArguments.
     */
    public void setFolder(String folderName) {
        Bundle arguments = fragment.getArguments();
        arguments.putString("FOLDER_KEY", folderName);
        fragment.setArguments(arguments);
    }

    /**
     * Returns 0 when the key is missing, including after unsetFilterFlag.
     */
    public int getFilterFlag() {
        return fragment.getArguments().getInt(FILTER_FLAG_KEY, 0);
    }

    public void setFilterFlag(int flag) {
        fragment.getArguments().putInt(FILTER_FLAG_KEY, flag);
    }

    public String getFilterQuery() {
        return fragment.getArguments().getString(FILTER_QUERY);

    }

    public void setFilterQuery(String query) {
        fragment.getArguments().putString(FILTER_QUERY, query);
    }

    public void unsetFilterQuery() {
        fragment.getArguments().remove(FILTER_QUERY);
    }

    public void unsetFilterFlag() {
        fragment.getArguments().remove(FILTER_FLAG_KEY);
    }

    public void unsetNewIdsFromPush() {
        fragment.getArguments().remove("NEW_ROW_IDS");
    }

    /** True when MessageActivity was opened from the message list (EnvelopeListFragment.FROM_MAIN_ACTIVITY). */
    public boolean isFromMainActivity() {
        return fragment.getArguments().getBoolean(EnvelopeListFragment.FROM_MAIN_ACTIVITY, false);
    }

    /**
     * Static form of getFolder for a Bundle that is not attached to a fragment, with the same
     * INBOX fallback.
     */
    public static String getFolder(Bundle arguments){
        return arguments.getString("FOLDER_KEY", "INBOX");

    }

    public static class ArgBuilder {
        private final Bundle bundle;

        public static ArgBuilder newInstance() {
            return new ArgBuilder();
        }

        private ArgBuilder() {
            bundle = new Bundle();
        }

        public ArgBuilder setFolder(String folderName) {
            bundle.putString("FOLDER_KEY", folderName);
            return this;
        }

        public ArgBuilder setAccount(Account account) {
            bundle.putParcelable(MailSyncAdapter.SYNC_ACCOUNT, account);
            return this;
        }

        public ArgBuilder setNewIdsFromPush(long[] rowIds) {
            bundle.putLongArray("NEW_ROW_IDS", rowIds);
            return this;
        }

        public ArgBuilder setFilterFlag(int flag) {
            bundle.putInt(FILTER_FLAG_KEY, flag);
            return this;
        }

        public ArgBuilder setFilterQuery(String query) {
            bundle.putString(FILTER_QUERY, query);
            return this;
        }

        /**
         * Returns the builder's own Bundle, not a copy, so setters called after build still change
         * the returned arguments.
         */
        public Bundle build() {
            return bundle;
        }

    }
}
