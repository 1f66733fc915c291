/*
 * Reads run as immediate provider queries, while addIfNotExists and update only queue
 * ContentProviderOperations in pending, which commit applies as one batch. pendingEmails remembers
 * the emails queued since the last commit, because has() sees only committed rows and would miss a
 * duplicate within one batch. Every contact read through findById gets its importable flag from
 * the resolver. commit empties both queues whether or not the batch succeeds.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lv.inbox.mailapp.sync.contacts.entity.Contact;

/** The account's address book in the device's contacts provider: its raw contacts with their name and email rows. */
public class DefaultLocalAddressBook implements LocalAddressBook {
    private final Account account;
    private final ContentProviderClient provider;
    private final ExportContactResolver resolver;
    /**
     * Order matters: addIfNotExists records the index of its raw-contact insert here and later
     * data rows refer back to it, so entries must not be reordered before commit.
     */
    private final ArrayList<ContentProviderOperation> pending = new ArrayList<>();
    private final Set<String> pendingEmails = new HashSet<>();

    public DefaultLocalAddressBook(Account account, ContentProviderClient provider, ExportContactResolver resolver) {
        this.account = account;
        this.provider = provider;
        this.resolver = resolver;
    }

    @Override
    public Contact[] findByAccount(Account owner) throws LocalStorageException {
        // A null owner selects rows with no account, and then no selection arguments are passed
        // because the clause has no placeholders.
        String where = owner == null ? RawContacts.ACCOUNT_NAME + " IS NULL"
                : RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?";
        List<Contact> contacts = new ArrayList<>();
        try (Cursor c = provider.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, where + " AND " + RawContacts.DELETED + " = 0",
                owner == null ? null : new String[]{owner.name, owner.type}, null)) {
            while (c.moveToNext()) {
                contacts.add(findById(c.getLong(0), true));
            }
        } catch (RemoteException e) {
            throw new LocalStorageException(e);
        }
        return contacts.toArray(new Contact[0]);
    }

    @Override
    public Contact findById(long rawContactId, boolean withData) throws LocalStorageException {
        try (Cursor c = provider.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                new String[]{RawContacts.SOURCE_ID, RawContacts.DELETED}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            Contact contact = new Contact();
            contact.rawId = rawContactId;
            contact.remoteName = c.getString(0);
            // Rows marked deleted are still returned, with visible false.
            contact.visible = c.getInt(1) == 0;
            if (withData) readData(contact);
            // With withData false the emails stay empty, so the resolver always judges such a
            // contact not importable.
            contact.importable = resolver.isImportable(contact);
            return contact;
        } catch (RemoteException e) {
            throw new LocalStorageException(e);
        }
    }

    private void readData(Contact contact) throws RemoteException {
        try (Cursor c = provider.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3},
                Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(contact.rawId)}, Data.IS_PRIMARY + " DESC")) {
            while (c.moveToNext()) {
                if (Email.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    contact.emails.add(c.getString(1));
                } else if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    contact.displayName = c.getString(1);
                    contact.givenName = c.getString(2);
                    contact.familyName = c.getString(3);
                }
            }
        }
    }

    @Override
    public void addIfNotExists(Contact contact) throws LocalStorageException {
        for (String email : contact.emails) {
            // One known email, queued or stored for this account, skips the whole contact; a
            // contact with no emails passes every check and is always added.
            if (pendingEmails.contains(email) || has(email)) return;
        }
        pendingEmails.addAll(contact.emails);
        // The index that the raw-contact insert gets in pending, used later as its back reference.
        int rawContact = pending.size();
        pending.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, account.name)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.SOURCE_ID, contact.remoteName)
                .build());
        addData(contact, rawContact);
    }

    private boolean has(String email) throws LocalStorageException {
        // Matches the address exactly, among this account's email rows only.
        try (Cursor c = provider.query(Email.CONTENT_URI, new String[]{Email._ID},
                RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? AND " + Email.ADDRESS + " = ?",
                new String[]{account.name, account.type, email}, null)) {
            return c.getCount() > 0;
        } catch (RemoteException e) {
            throw new LocalStorageException(e);
        }
    }

    @Override
    public void update(Contact contact) {
        pending.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(RawContacts.CONTENT_URI, contact.rawId))
                .withValue(RawContacts.SOURCE_ID, contact.remoteName)
                .build());
        // All data rows are dropped and written again by addData; the delete is queued first so
        // the new rows survive it.
        pending.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(contact.rawId)})
                .build());
        addData(contact, -1);
    }

    /** The name row and one row per email; the raw contact is the result of operation rawContactOp, or contact.rawId when that is -1. */
    private void addData(Contact contact, int rawContactOp) {
        List<ContentProviderOperation.Builder> rows = new ArrayList<>();
        rows.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.displayName)
                .withValue(StructuredName.GIVEN_NAME, contact.givenName)
                .withValue(StructuredName.FAMILY_NAME, contact.familyName));
        for (String email : contact.emails) {
            rows.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email)
                    .withValue(Data.IS_PRIMARY, rows.size() == 1 ? 1 : 0));
        }
        for (ContentProviderOperation.Builder row : rows) {
            // A negative op index means the raw contact exists and its id is set directly;
            // otherwise the id is taken at batch time from the result of the op at that index.
            pending.add((rawContactOp < 0 ? row.withValue(Data.RAW_CONTACT_ID, contact.rawId)
                    : row.withValueBackReference(Data.RAW_CONTACT_ID, rawContactOp)).build());
        }
    }

    @Override
    public void commit() throws LocalStorageException {
        try {
            provider.applyBatch(pending);
        } catch (RemoteException | OperationApplicationException e) {
            throw new LocalStorageException(e);
        } finally {
            // Cleared in finally, so a failed batch is not applied again on the next commit; its
            // queued writes are lost.
            pending.clear();
            pendingEmails.clear();
        }
    }
}
