package lv.inbox.v2.folders.data

import android.content.Context
import lv.inbox.mailapp.R

/** A folder of an account as the local store keeps it. */
data class Folder(
    val account: String,
    val fullname: String,
    val name: String,
    val unseen: Int,
    val total: Int,
    val defaultFolder: Boolean
) {
    /** The display name, with the system folders' names translated. */
    fun javaTranslated(context: Context): String = when (fullname) {
        "INBOX" -> context.getString(R.string.folder_inbox)
        "INBOX/sent" -> context.getString(R.string.folder_sent)
        "INBOX/draft" -> context.getString(R.string.folder_draft)
        "INBOX/trash" -> context.getString(R.string.folder_trash)
        "INBOX/spam" -> context.getString(R.string.folder_spam)
        else -> name
    }
}
