/*
 * Keeps each account's folder list in the local database's "folders" table, ordered by a position
 * column. store replaces the server-sourced rows inside one transaction and numbers them by their
 * index. outbox adds or removes a single pseudo-row whose position sorts after every server
 * folder. query reads rows back in position order. Both writers notify the folder list Uri once
 * they are done, so observers reload.
 */
package lv.inbox.v2.folders.data

import android.accounts.Account
import android.content.ContentValues
import android.content.Context
import lv.inbox.mailapp.R
import lv.inbox.mailapp.dal.InboxContentUriResolver
import lv.inbox.mailapp.dal.MailDatabaseHelper
import lv.inbox.mailapp.dal.outbox.OutboxDataSource
import lv.inbox.mailapp.util.AppConf

/**
 * The folder lists of the accounts in the local store; a change notifies the folder list Uri. The
 * pseudo-folder SPECIAL/outbox is listed last while the account's outbox holds messages.
 */
class FolderSync(context: Context, private val appConf: AppConf) {
    companion object {
        /**
         * store's delete spares rows with this fullname, so a server refresh keeps the outbox row
         * that outbox() wrote.
         */
        const val OUTBOX = "SPECIAL/outbox"
    }

    /**
     * Only the application context is held, so an Activity passed in is not kept alive by this
     * object.
     */
    private val context = context.applicationContext

    private fun db() = MailDatabaseHelper.get(context).writableDatabase

    /** Replaces the account's folder list with the server's, keeping the server's order. */
    fun store(account: Account, folders: Array<lv.inbox.mailapp.rest.model.Folder>) {
        val db = db()
        db.beginTransaction()
        try {
            // Server rows only: the outbox row survives, and its Int.MAX_VALUE position still
            // sorts it after the new rows.
            db.delete("folders", "account=? and fullname<>?", arrayOf(account.name, OUTBOX))
            folders.forEachIndexed { position, folder ->
                db.insert("folders", null, ContentValues().apply {
                    put("account", account.name)
                    put("fullname", folder.fullname)
                    put("name", folder.name)
                    put("unseen", folder.unseen)
                    put("total", folder.total)
                    put("default_folder", folder.defaultFolder)
                    // The position is the array index, so the server's first folder gets 0, the
                    // next 1, and so on.
                    put("position", position)
                })
            }
            // If an insert throws, endTransaction runs without this mark and rolls back the delete
            // too, leaving the previous list in place.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Called after the transaction ends, so observers read the committed list.
        context.contentResolver.notifyChange(InboxContentUriResolver.getFolderListUri(appConf), null)
    }

    /** Lists SPECIAL/outbox with the number of the account's outbox messages, or drops it when there are none. */
    fun outbox(accountName: String) {
        val count = OutboxDataSource(context).count(accountName)
        // Deleting before inserting leaves at most one outbox row per account on repeated calls; a
        // count of 0 simply removes it.
        db().delete("folders", "account=? and fullname=?", arrayOf(accountName, OUTBOX))
        if (count > 0) {
            db().insert("folders", null, ContentValues().apply {
                put("account", accountName)
                put("fullname", OUTBOX)
                put("name", context.getString(R.string.go_to_outbox))
                // Both counters carry the queue size, so 3 queued messages show as 3 of 3.
                put("unseen", count)
                put("total", count)
                put("default_folder", true)
                // No index that store writes can reach Int.MAX_VALUE, so the outbox row sorts
                // last.
                put("position", Int.MAX_VALUE)
            })
        }
        context.contentResolver.notifyChange(InboxContentUriResolver.getFolderListUri(appConf), null)
    }

    fun folders(accountName: String): List<Folder> = query("account=?", arrayOf(accountName))

    fun folderByName(accountName: String, fullname: String): Folder? =
        query("account=? and fullname=?", arrayOf(accountName, fullname)).firstOrNull()

    /**
     * The column order matches the Folder constructor. default_folder is stored as an integer, so
     * != 0 turns it back into a Boolean. The sequence ends at the first null, which comes when
     * moveToNext fails, and use closes the cursor.
     */
    private fun query(selection: String, args: Array<String>): List<Folder> =
        db().query("folders", arrayOf("account", "fullname", "name", "unseen", "total", "default_folder"),
            selection, args, null, null, "position").use { c ->
            generateSequence { if (c.moveToNext()) Folder(c.getString(0), c.getString(1), c.getString(2),
                c.getInt(3), c.getInt(4), c.getInt(5) != 0) else null }.toList()
        }
}
