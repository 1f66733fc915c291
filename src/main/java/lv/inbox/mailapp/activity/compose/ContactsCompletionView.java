package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import lv.inbox.mailapp.rest.model.Contact;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.widget.BubbleSpan;

/**
 * A recipient field whose addresses are Contact tokens, each shown as a bubble. The suggestions'
 * rows are Contacts already, so a chosen one leaves no text of its own.
 */
public class ContactsCompletionView extends TokenCompleteTextView<Contact> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDeletionStyle(TokenDeleteStyle.Clear);
    }

    /**
     * Text set on the field goes into its own Editable: a new one would drop the library's span watcher
     * (a NoCopySpan), so that no later token counts as a recipient, and would strand the cursor move that
     * the library posted for the old one on focus.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (getObjects() == null) {
            super.setText(text, type); // still being constructed
        } else {
            getText().replace(0, getText().length(), text);
        }
    }

    @Override
    protected View getViewForObject(Contact contact) {
        TextView view = new TextView(getContext());
        view.setText(new BubbleSpan(getContext()).spanBuilderFromString(contact.getEmail(), contact.getName()));
        return view;
    }

    /** A typed "Name &lt;a@b&gt;" or "a@b" becomes a token; other text does not. */
    @Override
    protected Contact defaultObject(String completionText) {
        EmailAddress address = EmailAddress.from(completionText);
        return address == null ? null : new Contact(null, address.getPersonal(), address.getAddress(), null);
    }
}
