/*
 * An ArrayAdapter whose rows are inflated from the given layout and filled by view id.
 */
package lv.inbox.mailapp.activity.compose;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.util.StringUtils;

/** The attachments of the message being composed: name and size per row. */
public class FileListAdapter extends ArrayAdapter<ComposeAttachment> {
    /**
     * The row layout must contain attachment_name and attachment_size TextViews, which getView
     * fills.
     */
    private final int layout;

    public FileListAdapter(Activity activity, int layout) {
        super(activity, layout);
        this.layout = layout;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is refilled; otherwise a new one is inflated without attaching it to the
        // parent.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ComposeAttachment attachment = getItem(position);
        ((TextView) view.findViewById(R.id.attachment_name)).setText(attachment.getName());
        ((TextView) view.findViewById(R.id.attachment_size)).setText(StringUtils.bytesToHumanReadable(attachment.getSize()));
        return view;
    }
}
