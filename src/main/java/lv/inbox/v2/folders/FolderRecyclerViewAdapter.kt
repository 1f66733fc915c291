/*
 * submitList swaps the whole list and redraws every row. onBindViewHolder turns each local Folder
 * into a REST model Folder, which both the click and the long-click listener receive. The
 * selection is read from SelectedFolderProvider on each bind, so a change of selection shows only
 * once the rows are bound again.
 */
package lv.inbox.v2.folders

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import la.inbox.mailapp.R
import lv.inbox.v2.folders.data.Folder

/**
 * The folder rows: the (translated) name and, when showUnseen, the unread count; the selected
 * folder is highlighted. Clicks deliver the folder as the REST API names it.
 */
class FolderRecyclerViewAdapter(
    private val pushDisabledVisibility: PushDisabledVisibility,
    private val showUnseen: Boolean,
    private val layout: Int,
    private val activity: Activity,
    private val selectedFolderProvider: SelectedFolderProvider,
    private val inflater: LayoutInflater
) : RecyclerView.Adapter<FolderRecyclerViewAdapter.ViewHolder>() {
    companion object {
        /** Whether rows show a mark for folders without push; the list hides it. */
        enum class PushDisabledVisibility { Gone }
    }

    interface OnFolderClickListener {
        fun onItemClick(v: View, folder: lv.inbox.mailapp.rest.model.Folder)
    }

    interface SelectedFolderProvider {
        val selectedFolder: String?
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The inflated layout must contain both ids, or the null from findViewById fails the
         * non-null property when the holder is created.
         */
        val name: TextView = view.findViewById(R.id.folder_name)
        val unseen: TextView = view.findViewById(R.id.folder_unseen)
    }

    private var folders: List<Folder> = emptyList()
    private var onClick: OnFolderClickListener? = null
    private var onLongClick: OnFolderClickListener? = null

    fun submitList(list: List<Folder>) {
        folders = list
        notifyDataSetChanged()
    }

    fun setOnFolderClickListener(listener: OnFolderClickListener) {
        onClick = listener
    }

    fun setOnFolderLongClickListener(listener: OnFolderClickListener) {
        onLongClick = listener
    }

    override fun getItemCount() = folders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(inflater.inflate(layout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val folder = folders[position]
        val rest = lv.inbox.mailapp.rest.model.Folder(folder.fullname, folder.name, folder.unseen, folder.defaultFolder)
        holder.name.text = folder.javaTranslated(activity)
        // The count is blank when showUnseen is false or the count is 0: a count of 3 shows "3",
        // and 0 shows nothing.
        holder.unseen.text = if (showUnseen && folder.unseen > 0) folder.unseen.toString() else ""
        // Both branches set a colour, because recycled holders would otherwise keep the highlight
        // of an earlier row.
        holder.itemView.setBackgroundColor(
            if (folder.fullname == selectedFolderProvider.selectedFolder) ContextCompat.getColor(activity, R.color.bubble) else Color.TRANSPARENT
        )
        // The listener field is read at click time, so a listener set after binding still gets
        // clicks.
        holder.itemView.setOnClickListener { onClick?.onItemClick(it, rest) }
        holder.itemView.setOnLongClickListener {
            onLongClick?.onItemClick(it, rest)
            // Returning true consumes the long press whether or not a listener is set, so no
            // ordinary click follows it.
            true
        }
    }
}
