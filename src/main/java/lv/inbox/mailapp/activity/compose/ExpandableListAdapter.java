/*
 * Adapts the flat FileListAdapter to an ExpandableListView. The single group's header shows the
 * plural count, and its children are FileListAdapter's own rows. Group and child ids are just
 * positions.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import lv.inbox.mailapp.R;

/** One collapsible group, "n attachments", over the rows of the FileListAdapter (none while it is empty). */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private final FileListAdapter files;
    private final Context context;

    public ExpandableListAdapter(FileListAdapter files, Context context) {
        this.files = files;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        // No files means no group at all, so the header disappears; otherwise there is exactly one
        // group, at position 0.
        return files.getCount() > 0 ? 1 : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The one group has as many children as there are files.
        return files.getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return files;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return files.getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are positions, which shift when files change, so they are not declared stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses convertView when given; the cast relies on simple_expandable_list_item_1 having a
        // TextView root.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        int count = files.getCount();
        // count is passed twice: once to pick the plural form for that number and once as the
        // format argument, so 3 files prints 3 in the plural's form.
        view.setText(context.getResources().getQuantityString(R.plurals.attachments_count, count, count));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Passes convertView through, so child rows are recycled as FileListAdapter rows.
        return files.getView(childPosition, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
