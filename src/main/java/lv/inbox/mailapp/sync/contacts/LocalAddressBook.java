package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;

import lv.inbox.mailapp.sync.contacts.entity.Contact;

/** An account's address book on the device. Writes are collected and stored together by commit(). */
public interface LocalAddressBook {
    interface Factory {
        /** The book that reads other accounts' contacts for this account. */
        LocalAddressBook createForExport(Account account);

        /** The book that contacts of other accounts are copied into. */
        LocalAddressBook createForImport(Account account);

        /** The book that the account's recipients are saved into. */
        LocalAddressBook createLocal(Account account);
    }

    /** The contacts of the given account; null means the phone's own contacts. */
    Contact[] findByAccount(Account account) throws LocalStorageException;

    /** The raw contact, with its name and emails when withData is true; null when there is none. */
    Contact findById(long rawContactId, boolean withData) throws LocalStorageException;

    /** Adds the contact unless one of its emails is in the book already. */
    void addIfNotExists(Contact contact) throws LocalStorageException;

    /** Replaces the stored contact's server name, name and emails. */
    void update(Contact contact);

    void commit() throws LocalStorageException;
}
