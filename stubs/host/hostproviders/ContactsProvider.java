// Host replacement, not app code: the device's contacts provider (authority com.android.contacts)
// for Robolectric, with only what the app uses: raw contacts with their account, their name and
// email data rows, and the email list and email filter Uris.
package hostproviders;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT)",
                // Data rows as apps read them: with the raw contact's account and display name.
                "CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, account_name, account_type,"
                        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = '"
                        + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
                        + " FROM data JOIN raw_contacts r ON r._id = raw_contact_id WHERE r.deleted = 0"};
    }

    /** data, data/emails and data/emails/filter/QUERY read the view; the filter matches part of a name or address. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (!path.get(0).equals("data")) return super.query(uri, projection, selection, selectionArgs, sortOrder);
        String where = selection == null ? "1" : "(" + selection + ")";
        List<String> args = new ArrayList<>(selectionArgs == null ? List.of() : Arrays.asList(selectionArgs));
        if (path.size() > 1 && path.get(1).equals("emails")) {
            where += " AND mimetype = ?";
            args.add(Email.CONTENT_ITEM_TYPE);
        }
        if (path.size() > 3) {
            where += " AND (display_name LIKE ? OR data1 LIKE ?)";
            args.add("%" + path.get(3) + "%");
            args.add("%" + path.get(3) + "%");
        }
        Cursor c = db.query("view_data", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
}
