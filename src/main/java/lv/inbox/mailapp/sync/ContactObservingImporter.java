package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the device's contacts for an account: any change asks for the account's contacts sync,
 * whose import step then copies new contacts of other accounts.
 */
public class ContactObservingImporter {
    private final Context context;
    private final Set<Account> watched = new HashSet<>();

    public ContactObservingImporter(Context context) {
        this.context = context;
    }

    public synchronized void run(Account account) {
        if (!watched.add(account)) return;
        context.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
                    }
                });
    }
}
