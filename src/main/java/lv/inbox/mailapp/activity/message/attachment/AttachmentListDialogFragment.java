/*
 * Shows a list dialog of attachment names. A tap finds the owning MessageFragment by id and passes
 * it the chosen attachment. The attachments and the fragment id travel as fragment arguments, not
 * fields.
 */
package lv.inbox.mailapp.activity.message.attachment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.rest.model.Attachment;

/** Lists a message's attachments; a tap hands the attachment to the MessageFragment of the given id. */
public class AttachmentListDialogFragment extends DialogFragment {
    /**
     * Argument keys shared by create and onCreateDialog.
     */
    private static final String ATTACHMENTS = "ATTACHMENTS";
    private static final String FRAGMENT_ID = "FRAGMENT_ID";

    /**
     * Keeping the data in arguments lets it survive the dialog being recreated, which fields would
     * not.
     */
    public static AttachmentListDialogFragment create(Attachment[] attachments, int fragmentId) {
        Bundle args = new Bundle();
        args.putSerializable(ATTACHMENTS, attachments);
        args.putInt(FRAGMENT_ID, fragmentId);
        AttachmentListDialogFragment f = new AttachmentListDialogFragment();
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Attachment[] attachments = (Attachment[]) requireArguments().getSerializable(ATTACHMENTS);
        String[] names = new String[attachments.length];
        for (int i = 0; i < names.length; i++) {
            // names keeps the order of attachments, so the index which picks the matching
            // attachment.
            names[i] = attachments[i].name;
        }
        return new AlertDialog.Builder(requireContext())
                .setItems(names, (dialog, which) -> {
                    // Looked up at tap time rather than held, so a recreated MessageFragment is
                    // still found.
                    MessageFragment message = (MessageFragment) getParentFragmentManager().findFragmentById(requireArguments().getInt(FRAGMENT_ID));
                    message.onAttachAction(attachments[which], requireContext(), this);
                })
                .create();
    }
}
