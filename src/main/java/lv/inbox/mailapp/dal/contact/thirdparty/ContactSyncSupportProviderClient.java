/*
 * Finds, for one account, the undeleted raw contacts that belong to another account or to none,
 * and leaves out the ids that setDone has recorded. The record of done ids lives in private
 * SharedPreferences, as one string set per account. Callers take the ids from findNewByAccount,
 * import them, and then call setDone for each one, so the next call returns only what is still
 * pending.
 */
package lv.inbox.mailapp.dal.contact.thirdparty;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Which raw contacts of other accounts, or of the phone's own, an account has not yet taken through its import. */
public class ContactSyncSupportProviderClient {
    private final Context context;
    private final SharedPreferences done;

    public ContactSyncSupportProviderClient(Context context) {
        this.context = context;
        this.done = context.getSharedPreferences("contact_import", Context.MODE_PRIVATE);
    }

    /**
     * Name and type together form the key, so two accounts with the same name but different types
     * keep separate sets.
     */
    private static String key(Account account) {
        return account.name + "/" + account.type;
    }

    public long[] findNewByAccount(Account account) {
        Set<String> imported = done.getStringSet(key(account), new HashSet<>());
        // A null ACCOUNT_TYPE selects the phone's own contacts. The NOT clause excludes the
        // account's own raw contacts, and DELETED = 0 skips rows that are only marked for
        // deletion.
        try (Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                "(" + RawContacts.ACCOUNT_TYPE + " IS NULL OR NOT (" + RawContacts.ACCOUNT_NAME + " = ? AND "
                        + RawContacts.ACCOUNT_TYPE + " = ?)) AND " + RawContacts.DELETED + " = 0",
                new String[]{account.name, account.type}, null)) {
            List<Long> ids = new ArrayList<>();
            while (c.moveToNext()) {
                // Ids are compared as strings, because the set stores them as strings.
                if (!imported.contains(c.getString(0))) ids.add(c.getLong(0));
            }
            return ids.stream().mapToLong(Long::longValue).toArray();
        }
    }

    public void setDone(Account account, long contactId) {
        // The stored set is copied before it is changed, because SharedPreferences does not allow
        // the set returned by getStringSet to be modified.
        Set<String> imported = new HashSet<>(done.getStringSet(key(account), new HashSet<>()));
        imported.add(String.valueOf(contactId));
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // set for the next read.
        done.edit().putStringSet(key(account), imported).apply();
    }
}
