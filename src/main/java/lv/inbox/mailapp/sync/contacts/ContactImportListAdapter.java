/*
 * Binds device accounts into a checklist of contact sources to import from. Each account gets an
 * icon chosen from substrings of its name or type. The checked accounts are kept in a list that
 * callers read through getImportContactsList. A null item stands for the phone's own contacts and
 * is added to the selection the first time its row is bound. Row views are reused through a holder
 * kept in the view tag, so every bind resets the checkbox state and the click listeners for the
 * current item.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lv.inbox.mailapp.R;

public class ContactImportListAdapter extends ArrayAdapter<Account> {
    private final String TAG = this.getClass().getName();
    private static final Pattern PROVIDER = Pattern.compile("\\.\\w+\\.");
    private static final String MAIL_RU = "@mail.ru";
    private static final String GMAIL = "@gmail";
    private static final String TELEGRAM = "telegram";
    private static final String WHATSAPP = "whatsapp";
    private static final String VIBER = "viber";
    private static final String PHONE_CONTACTS = "My Phone Contacts";
    private static final String INSTAGRAM = "instagram";
    private static final String INBOX_EU = "@inbox.eu";
    private static final String INBOX_EE = "@mail.ee";
    private static final String INBOX_LV = "@inbox.lv";
    private static final String INBOX_LT = "@inbox.lt";
    private static final String INBOX_LA = "@inbox.la";
    /**
     * Must be an Activity, because getView casts it to get a LayoutInflater.
     */
    private final Context context;
    private final int layoutResourceId;
    /**
     * Accounts currently ticked, compared with Account.equals, which matches on name and type. It
     * may hold null for the phone contacts row.
     */
    private final List<Account> mSelectedAccounts = new ArrayList<>();
    /**
     * Set once the null row has been auto-selected, so scrolling it back into view does not toggle
     * it out again.
     */
    private boolean phoneContactsPreselected;

    public ContactImportListAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImportHolder importHolder;
        // A null convertView means a fresh row: inflate it and cache its child views in a holder.
        // Otherwise the holder stored in the tag is reused.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            importHolder = new ImportHolder();
            importHolder.contactChoseCheckBox = (CheckBox) convertView.findViewById(R.id.contact_chose_checkBox);
            importHolder.contactImportIcon = (ImageView) convertView.findViewById(R.id.contact_import_icon);
            importHolder.name = (TextView) convertView.findViewById(R.id.import_textView);
            convertView.setTag(importHolder);
        } else {
            importHolder = (ImportHolder) convertView.getTag();
        }
        final Account item = getItem(position);

        // Recycled rows keep their previous checkbox state, so every bind shows the selection.
        importHolder.contactChoseCheckBox.setChecked(mSelectedAccounts.contains(item));
        //sets proper icons
        if (item == null) {
            importHolder.contactImportIcon.setImageResource(R.drawable.import_contacts_icon);
            importHolder.name.setText(PHONE_CONTACTS);
            // to initial select My Phone Contacts, on its first bind only
            if (!phoneContactsPreselected) {
                phoneContactsPreselected = true;
                selectedAccountSelection(item);
                importHolder.contactChoseCheckBox.setChecked(true);
            }
        } else if (item.name.contains(GMAIL)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.gmail_icon);
        } else if (item.name.contains(MAIL_RU)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.mailru_logo);
        } else if (item.type.contains(WHATSAPP)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.whatsapp_logo);
        } else if (item.type.contains(TELEGRAM)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.telegram_logo);
        } else if (item.type.contains(INSTAGRAM)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.instagram_logo);
        } else if (item.type.contains(VIBER)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.viber_logo);
        } else if (item.name.contains(INBOX_EU)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.eu_logo);
        } else if (item.name.contains(INBOX_LT)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.lt_logo);
        } else if (item.name.contains(INBOX_EE)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.ee_logo);
        } else if (item.name.contains(INBOX_LA)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.la_logo);
        } else if (item.name.contains(INBOX_LV)) {
            importHolder.contactImportIcon.setImageResource(R.drawable.lv_logo);
        } else {
            importHolder.contactImportIcon.setImageResource(R.drawable.contact_icon);
        }
        //sets proper contact type
        if (item != null)
            importHolder.name.setText(item.name + " (" + item.type.replaceFirst("^[^.]*\\.", "").split("[.]")[0] + ")");

        //sets selection state
        importHolder.contactChoseCheckBox.setOnClickListener(v -> {
            selectedAccountSelection(item);
        });

        //sets account selection on whole layout by clicking layout
        convertView.setOnClickListener(v -> {
            // toggle the checkbox and the account selection together
            importHolder.contactChoseCheckBox.setChecked(!checkBoxStatus(importHolder.contactChoseCheckBox));
            selectedAccountSelection(item);
        });
        return convertView;
    }

    private boolean checkBoxStatus(CheckBox checkBox) {
        return checkBox.isChecked();
    }

    /**
     * Returns the adapter's own list, not a copy, so later taps change what the caller holds.
     */
    public List<Account> getImportContactsList() {
        return mSelectedAccounts;
    }

    /**
     * Toggles membership: adds the item if absent, otherwise removes its first equal entry.
     */
    private void selectedAccountSelection(Account item) {
        if (!mSelectedAccounts.contains(item)) {
            mSelectedAccounts.add(item);
        } else {
            mSelectedAccounts.remove(item);
        }
    }

    @Override
    public void addAll(Account[] items) {
        // Adds the elements one at a time through add. A null element is kept and shown by getView
        // as the phone contacts row.
        for (Account item : items) {
            add(item);
        }
    }

    public static class ImportHolder {
        public TextView name;
        public CheckBox contactChoseCheckBox;
        public ImageView contactImportIcon;

        /**
         * The private constructor means only the enclosing adapter creates holders.
         */
        private ImportHolder() {}
    }
}
