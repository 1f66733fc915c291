package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;

import lv.inbox.mailapp.sync.contacts.entity.Contact;

/** Decides which contacts may be copied into the account's address book: those with an email that is not the account's own. */
public class ExportContactResolver {
    private final Account account;

    public ExportContactResolver(Account account) {
        this.account = account;
    }

    public boolean isImportable(Contact contact) {
        return !contact.emails.isEmpty() && !contact.emails.contains(account.name);
    }
}
