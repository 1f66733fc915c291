package lv.inbox.v2.folders

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import la.inbox.mailapp.R

/** The dialogs that ask for a folder's name; the view model creates or renames it on the server. */
object FolderActions {
    fun showCreateFolderDialog(activity: Activity?, model: FolderViewModel?) {
        if (activity == null || model == null) return
        askName(activity, R.string.create_folder, "") { model.createFolder(it) }
    }

    /** The new name replaces the last part of the full name; onDone runs once the server has renamed it. */
    fun showRenameFolderDialog(activity: Activity, model: FolderViewModel, folderFullName: String, onDone: () -> Unit) {
        val parent = folderFullName.substringBeforeLast('/', "")
        askName(activity, R.string.rename_folder, folderFullName.substringAfterLast('/')) {
            model.renameFolder(folderFullName, if (parent.isEmpty()) it else "$parent/$it", onDone)
        }
    }

    private fun askName(activity: Activity, title: Int, name: String, then: (String) -> Unit) {
        val input = EditText(activity)
        input.id = android.R.id.edit
        input.setText(name)
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(then) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
