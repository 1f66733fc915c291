package lv.inbox.v2.sync.contacts

import android.content.SyncResult
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.mailapp.rest.retrofit.MailApiService
import lv.inbox.mailapp.sync.contacts.ContactBuilder
import lv.inbox.mailapp.sync.contacts.LocalAddressBook
import lv.inbox.v2.rest.UserAuthentication
import java.util.concurrent.ConcurrentHashMap

/**
 * Two-way sync of one account's address book with its contacts on the server: the server's new and
 * changed contacts come down, local ones that have no server name yet go up and get one.
 */
class ContactSyncer(
    private val user: UserAuthentication,
    private val syncResult: SyncResult,
    private val api: MailApiService,
    private val book: LocalAddressBook
) {
    fun interface Factory {
        fun create(user: UserAuthentication, syncResult: SyncResult): ContactSyncer
    }

    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    /** Whether a sync of this account is running already. */
    fun inProgress(): Boolean = running.contains(user.account.name)

    /** Nothing is stored when the sync is cancelled before its end. */
    fun performSync() {
        if (!running.add(user.account.name)) return
        try {
            val local = book.findByAccount(user.account)
            val known = local.filter { it.remoteName != null }.associateBy { it.remoteName }
            for (remote in api.contacts(user.account.name).toBlocking().single()) {
                if (cancelled) return
                val contact = known[remote.id.toString()]
                if (contact == null) {
                    book.addIfNotExists(ContactBuilder().addEmail(remote.email, true).setName(remote.name, "", "").build()
                        .apply { remoteName = remote.id.toString() })
                    syncResult.stats.numInserts++
                } else if (contact.displayName != remote.name || contact.emails.firstOrNull() != remote.email) {
                    contact.displayName = remote.name
                    contact.emails.remove(remote.email)
                    contact.emails.add(0, remote.email)
                    book.update(contact)
                    syncResult.stats.numUpdates++
                }
            }
            for (contact in local.filter { it.remoteName == null && it.emails.isNotEmpty() }) {
                if (cancelled) return
                val saved = api.saveContact(user.account.name, Contact(null, contact.displayName, contact.emails[0], null))
                    .toBlocking().single()
                contact.remoteName = saved.id.toString()
                book.update(contact)
                syncResult.stats.numUpdates++
            }
            book.commit()
        } finally {
            running.remove(user.account.name)
        }
    }

    private companion object {
        val running: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
