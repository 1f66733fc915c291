/*
 * Keeps SimpleCursorAdapter's column-to-view binding for display and changes only getItem. That
 * method reads the two columns that ContactDataSource names, so the picked item is a value object,
 * not the raw cursor.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.rest.model.Contact;

/** Recipient suggestions from the device's contacts; a chosen row is handed out as a Contact token. */
public class AutoCompleteCursorAdapter extends SimpleCursorAdapter {
    private final ContactDataSource contactDataSource;

    public AutoCompleteCursorAdapter(ContactDataSource contactDataSource, Context context, int layout, Cursor c,
                                     String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.contactDataSource = contactDataSource;
    }

    @Override
    public Object getItem(int position) {
        Cursor c = (Cursor) super.getItem(position);
        // columns[0] becomes the Contact's second argument and columns[1] its third, and both
        // other arguments are null; getColumnIndexOrThrow throws if the cursor lacks either
        // column.
        String[] columns = contactDataSource.getAutocompleteUiBindings();
        return new Contact(null, c.getString(c.getColumnIndexOrThrow(columns[0])), c.getString(c.getColumnIndexOrThrow(columns[1])), null);
    }
}
