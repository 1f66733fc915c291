package lv.inbox.mailapp.dal.contact;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;

/** The device's contacts with an email, for completing recipients. */
public class ContactDataSource {
    public interface Factory {
        ContactDataSource create(Account account);
    }

    private final Context context;

    public ContactDataSource(Context context) {
        this.context = context;
    }

    /** The cursor columns shown as a suggestion's name and address. */
    public String[] getAutocompleteUiBindings() {
        return new String[]{Contacts.DISPLAY_NAME, Email.ADDRESS};
    }

    /** The emails whose address or contact name holds the text. */
    public Cursor findByNameOrEmail(String text) {
        return context.getContentResolver().query(Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(text)),
                new String[]{Email._ID, Contacts.DISPLAY_NAME, Email.ADDRESS}, null, null, Contacts.DISPLAY_NAME);
    }
}
