/*
 * Binds rows straight from a cursor, turning each into an Envelope through the RX data source.
 * Clicks, long clicks, avatar taps and swipes are reported to the host's listeners by rowid.
 * Selection is a set of rowids held in the adapter, so it survives cursor swaps and is redrawn as
 * a background colour on each bind. An ItemTouchHelper is attached when the adapter joins a
 * RecyclerView. Swiping obeys swipeEnabled, which enableSwipe can change at any time.
 */
package lv.inbox.mailapp.activity.main;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.LinkedHashSet;
import java.util.Set;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;

import rx.schedulers.Schedulers;

/**
 * The message list rows from the envelope cursor: sender, subject, date, unread in bold, the
 * answered/forwarded dot, the important star and the sender's avatar. Each row's tag is its
 * rowid, and the selection is kept by rowid. A swipe to the left hides the row (state 4) and hands
 * it to the swipe listener; a swipe to the right toggles read.
 */
public class EnvelopeCursorRecyclerViewAdapter extends RecyclerView.Adapter<EnvelopeCursorRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives the bound Envelope, its current adapter position, its rowid and the clicked row
     * view.
     */
    public interface OnItemClickListener {
        void onItemClick(Envelope envelope, int position, long rowid, View view);
    }

    public interface OnCheckListener {
        void onCheck(long rowid);
    }

    /**
     * The same interface serves both the long-click listener and the left-swipe listener.
     */
    public interface OnRowListener {
        void onRow(long rowid, View view);
    }

    /**
     * markAsRead is the row's unseen flag at swipe time, so an unread row asks to be marked read
     * and a read row asks to be marked unread.
     */
    public interface OnMarkReadListener {
        void onMarkRead(long rowid, boolean markAsRead, View view);
    }

    private final int itemLayout;
    private final Activity activity;
    private final AvatarProvider avatarProvider;
    private final OnItemClickListener clickListener;
    private final OnCheckListener checkListener;
    private final OnRowListener longClickListener;
    private final OnRowListener swipeListener;
    private final OnMarkReadListener markReadListener;
    private final RXEnvelopeDataSource envelopes;
    private final FragmentArgs fragArgs;
    /**
     * getSelectedIds hands out this set itself, not a copy; LinkedHashSet keeps the order in which
     * rows were selected.
     */
    private final Set<Long> selected = new LinkedHashSet<>();
    private final ItemTouchHelper touchHelper;
    private Cursor cursor;
    private boolean swipeEnabled;

    public EnvelopeCursorRecyclerViewAdapter(int itemLayout, String folder, Activity activity, Cursor cursor, boolean swipeEnabled,
                                             AppConf appConf, AvatarProvider avatarProvider, Prefs prefs,
                                             OnItemClickListener clickListener, OnCheckListener checkListener,
                                             OnRowListener longClickListener, OnRowListener swipeListener,
                                             OnMarkReadListener markReadListener, RXEnvelopeDataSource envelopes, FragmentArgs fragArgs) {
        this.itemLayout = itemLayout;
        this.activity = activity;
        this.cursor = cursor;
        this.swipeEnabled = swipeEnabled;
        this.avatarProvider = avatarProvider;
        this.clickListener = clickListener;
        this.checkListener = checkListener;
        this.longClickListener = longClickListener;
        this.swipeListener = swipeListener;
        this.markReadListener = markReadListener;
        this.envelopes = envelopes;
        this.fragArgs = fragArgs;
        // Drag directions are 0, so rows never move; both horizontal swipe directions are allowed
        // unless getSwipeDirs returns 0.
        this.touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder holder) {
                // The explicit outer reference reads the live field rather than the captured
                // constructor argument, so a later enableSwipe takes effect on the next gesture.
                return EnvelopeCursorRecyclerViewAdapter.this.swipeEnabled ? super.getSwipeDirs(view, holder) : 0;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                onSwipe((ViewHolder) holder, direction);
            }
        });
    }

    private void onSwipe(ViewHolder holder, int direction) {
        // onBindViewHolder sets the tag to the rowid as a Long.
        long rowid = (Long) holder.itemView.getTag();
        if (direction == ItemTouchHelper.RIGHT) {
            markReadListener.onMarkRead(rowid, holder.unseen, holder.itemView);
            // Rebinding the row brings it back into place after the swipe, since a swipe to the
            // right only toggles read and removes nothing.
            notifyItemChanged(holder.getAdapterPosition());
            return;
        }
        // When the list shows ids from a push, the hidden row is also removed from that set in the
        // fragment args.
        if (EnvelopeListFragment.isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
            fragArgs.deleteShowingIdFromPush(rowid);
        }
        // Runs on the io scheduler; the listener below is called at once, without waiting for the
        // state to be written.
        envelopes.setEnvelopeState(rowid, EnvelopeDataSource.STATE_HIDDEN).subscribeOn(Schedulers.io()).subscribe(n -> { }, e -> { });
        swipeListener.onRow(rowid, holder.itemView);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(recyclerView);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView from;
        final TextView subject;
        final TextView date;
        /**
         * Refreshed on every bind; the swipe handler reads it.
         */
        boolean unseen;

        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.list_avatar);
            from = view.findViewById(R.id.list_from);
            subject = view.findViewById(R.id.list_subject);
            date = view.findViewById(R.id.list_date);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The adapter position is the cursor position; envelope(cursor) reads the row the cursor
        // now points at.
        cursor.moveToPosition(position);
        Envelope envelope = envelopes.envelope(cursor);
        long rowid = envelope.rowid;
        EmailAddress[] froms = envelope.getFroms();
        holder.unseen = (envelope.flags & Envelope.FLAG_UNSEEN) != 0;
        holder.itemView.setTag(rowid);
        holder.itemView.setBackgroundColor(selected.contains(rowid) ? ContextCompat.getColor(activity, R.color.bubble) : Color.TRANSPARENT);
        // Falls back to the bare from address when there is no From, or when the first has no
        // personal name: "Name <a@b>" shows "Name", and "a@b" shows the address.
        holder.from.setText(froms.length > 0 && froms[0].getPersonal() != null ? froms[0].getPersonal() : envelope.getFromAddress());
        holder.subject.setText(envelope.getSubjectWithDefault(activity.getString(R.string.no_subject)));
        holder.subject.setTypeface(null, holder.unseen ? Typeface.BOLD : Typeface.NORMAL);
        // Left drawable: the replied dot wins over the forwarded dot when both apply. Right
        // drawable: the star when important. A 0 means no drawable.
        holder.subject.setCompoundDrawablesWithIntrinsicBounds(
                envelope.isAnswered() ? R.drawable.dot_replied : envelope.isForwarded() ? R.drawable.dot_forwarded : 0, 0,
                envelope.isImportant() ? android.R.drawable.star_on : 0, 0);
        holder.date.setText(DateUtil.dateToLongString(envelope.getRecievedDateTime(), activity));
        // Picasso loads into the recycled ImageView and replaces any earlier request for that
        // view.
        Picasso.with(activity).load(avatarProvider.getAvatarUri(envelope.getFromAddress())).into(holder.avatar);
        // The position is read at click time, since rows can shift after binding, while the
        // envelope and rowid are captured at bind.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(envelope, holder.getAdapterPosition(), rowid, v));
        holder.itemView.setOnLongClickListener(v -> {
            longClickListener.onRow(rowid, v);
            return true;
        });
        // A tap on the avatar reports the rowid to the check listener instead of opening the
        // message.
        holder.avatar.setOnClickListener(v -> checkListener.onCheck(rowid));
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as empty, so close() empties the list without reading a
        // closed cursor.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /** Shows the new cursor's rows and closes the old cursor. */
    public void changeCursor(Cursor newCursor) {
        // The field is swapped before the old cursor is closed, so later binds read only the new
        // one; passing the same cursor again does not close it.
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        if (old != null && old != newCursor) {
            old.close();
        }
    }

    public void close() {
        changeCursor(null);
    }

    public void toggleSelection(long id) {
        selectView(id, !selected.contains(id));
    }

    public void selectView(long id, boolean select) {
        if (select) {
            selected.add(id);
        } else {
            selected.remove(id);
        }
        // Rebinds everything, since no rowid-to-position map is kept; the row backgrounds then
        // show the new selection.
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public Set<Long> getSelectedIds() {
        return selected;
    }

    public void removeSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    public void enableSwipe(boolean enabled) {
        // Read by getSwipeDirs, so the change applies from the next swipe on.
        swipeEnabled = enabled;
    }
}
