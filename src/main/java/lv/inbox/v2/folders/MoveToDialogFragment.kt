/*
 * Reads its three arguments through MoveToDialogFragmentBuilder and loads the account's folders
 * from local storage while the dialog is built, leaving out the source folder and the outbox. A
 * tap sends the chosen folder, as a REST model Folder, together with the row ids to the first
 * listener found.
 */
package lv.inbox.v2.folders

import android.accounts.Account
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import lv.inbox.mailapp.R
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.folders.data.FolderSync

/**
 * Lists the account's folders other than the source one. The chosen folder and the row ids go to
 * the listener: the parent fragment, the activity, or another fragment of the same manager.
 */
@FragmentWithArgs
class MoveToDialogFragment : DialogFragment() {
    interface FolderChooserDialogListener {
        fun onFolderSelected(folder: lv.inbox.mailapp.rest.model.Folder, rowIds: LongArray)
    }

    @Arg
    lateinit var account: Account

    @Arg
    lateinit var rowIds: LongArray

    @Arg
    lateinit var sourceFolder: String

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This must come before account, rowIds or sourceFolder is read, and it throws when the
        // fragment was not made with the builder.
        MoveToDialogFragmentBuilder.injectArguments(this)
        val context = requireContext()
        val folders = FolderSync(context, AppConf(context)).folders(account.name)
            .filter { it.fullname != sourceFolder && it.fullname != FolderSync.OUTBOX }
        return AlertDialog.Builder(context)
            .setTitle(R.string.move)
            .setItems(folders.map { it.javaTranslated(context) }.toTypedArray()) { _, which ->
                val f = folders[which]
                // Candidates are tried in order: the parent fragment, the activity, then the
                // parent manager's fragments. filterIsInstance drops null entries, and with no
                // listener the tap only closes the dialog.
                val listener = (listOf(parentFragment, activity) + parentFragmentManager.fragments)
                    .filterIsInstance<FolderChooserDialogListener>().firstOrNull()
                listener?.onFolderSelected(lv.inbox.mailapp.rest.model.Folder(f.fullname, f.name, f.unseen, f.defaultFolder), rowIds)
            }
            .create()
    }
}
