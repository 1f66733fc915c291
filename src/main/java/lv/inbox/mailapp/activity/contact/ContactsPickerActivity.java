/*
 * Reads every email row of the contacts provider once in onCreate, sorted by display name. It
 * fills two parallel lists: Bundles for the result, and "Name <address>" strings for a
 * multiple-choice ListView. The OK item maps the checked positions back to the Bundles.
 */
package lv.inbox.mailapp.activity.contact;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;

/**
 * Lists the device's contacts that have an email, to tick several. OK returns them under
 * "key_result" as Bundles of "key_display_name" and "key_address".
 */
public class ContactsPickerActivity extends AppStateFragmentActivity {
    /**
     * Entry i belongs to list row i; this matching order is what lets a checked position pick its
     * Bundle.
     */
    private final List<Bundle> contacts = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        // One entry per email row, so a contact with two addresses appears twice;
        // try-with-resources closes the cursor, and a null cursor leaves both lists empty.
        try (Cursor c = getContentResolver().query(Email.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME, Email.ADDRESS}, null, null, Contacts.DISPLAY_NAME)) {
            while (c != null && c.moveToNext()) {
                Bundle contact = new Bundle();
                contact.putString("key_display_name", c.getString(0));
                contact.putString("key_address", c.getString(1));
                contacts.add(contact);
                // For example, a display name "Name" with the address "a@b" shows as "Name <a@b>".
                rows.add(c.getString(0) + " <" + c.getString(1) + ">");
            }
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        setContentView(list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // android.R.id.button1 serves as the OK item's id, and the item always shows in the action
        // bar.
        menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, such as Up, goes to the default handling.
        if (item.getItemId() != android.R.id.button1) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<Parcelable> result = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (list.isItemChecked(i)) {
                result.add(contacts.get(i));
            }
        }
        // Bundle is Parcelable, so the checked Bundles fit a parcelable list extra; with none
        // checked the result is still RESULT_OK with an empty list.
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("key_result", result));
        finish();
        return true;
    }
}
