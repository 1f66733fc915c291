/*
 * Handles each import request on the IntentService worker thread, one intent at a time. The
 * injected factory opens the target account's book twice, once for reading and once for writing.
 * Each source account's contacts are read through the first, filtered, and added through the
 * second. The writes are then committed together at the end.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.LocalStorageException;
import lv.inbox.mailapp.sync.contacts.entity.Contact;

/**
 * action_import copies the contacts of the accounts in key_import_from (a null entry: the phone's
 * own) into the address book of key_import_to. It runs on after the screen that started it is gone.
 */
public class ContactManageService extends IntentService {
    private static final String TAG = ContactManageService.class.getName();

    @Inject
    public LocalAddressBook.Factory localAddressBookFactory;

    public ContactManageService() {
        super("ContactManageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection has to happen here, before any intent is handled, because onHandleIntent uses
        // the factory field.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action, or a null intent after the service is restarted, are
        // ignored.
        if (intent == null || !"action_import".equals(intent.getAction())) return;
        Account to = intent.getParcelableExtra("key_import_to");
        // Both books are made for the target account. The source account is chosen per call to
        // findByAccount, not by the book.
        LocalAddressBook from = localAddressBookFactory.createForExport(to);
        LocalAddressBook into = localAddressBookFactory.createForImport(to);
        try {
            for (Parcelable account : intent.getParcelableArrayExtra("key_import_from")) {
                for (Contact contact : from.findByAccount((Account) account)) {
                    if (contact.isVisible() && contact.isImportable()) {
                        // The remote name is cleared, so the added copy carries none from its
                        // source.
                        contact.setRemoteName(null);
                        // addIfNotExists keeps a contact that is found in several source accounts
                        // from being added twice.
                        into.addIfNotExists(contact);
                    }
                }
            }
            // Nothing is committed when findByAccount or addIfNotExists throws first. In that case
            // the whole import is only logged.
            into.commit();
        } catch (LocalStorageException e) {
            Log.e(TAG, "Failed to import contacts into " + to, e);
        }
    }
}
