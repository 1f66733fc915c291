/*
 * Keeps one account's folder list as LiveData, loaded on an IO thread when the model is built and
 * again whenever the folder list URI reports a change. Create, rename, delete and mark-as-read go
 * through onServer. It sets isLoading, runs the REST call in the background and, only on success,
 * requests a folder list sync. The observer registered in init is removed in onCleared.
 */
package lv.inbox.v2.folders

import android.accounts.Account
import android.app.Activity
import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.github.dmstocking.optional.java.util.Optional
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.dal.InboxContentUriResolver
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource
import lv.inbox.mailapp.rest.retrofit.MailApiService
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder
import lv.inbox.mailapp.sync.MailSyncRequester
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderSync
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import javax.inject.Inject

/**
 * The folders of one account and the actions on them. The list follows the local store; the
 * actions run on the server and then have the folder list synced again.
 */
class FolderViewModel(private val application: Application, private val account: Account) : ViewModel() {
    /**
     * Returns a FolderViewModel whatever class is asked for, and the cast is unchecked.
     */
    class Factory(private val application: Application, private val account: Account) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = FolderViewModel(application, account) as T
    }

    /** For Java callers that only look folders up. */
    class JFactory(private val application: Application) {
        /**
         * Each call builds a new model outside any ViewModelProvider, and that model registers its
         * own observer and starts its own load.
         */
        fun create(account: Account) = FolderViewModel(application, account)
    }

    /**
     * These lateinit fields are set by the inject call in init, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var folderSync: FolderSync

    @Inject
    lateinit var appConf: AppConf

    @Inject
    lateinit var serviceBuilderFactory: ServiceBuilder.Factory

    @Inject
    lateinit var syncRequester: MailSyncRequester

    private val log = Timber.tag("FolderViewModel")
    private val foldersData = MutableLiveData<List<Folder>>()
    val folders: LiveData<List<Folder>> = foldersData
    /**
     * onServer sets this through value, which LiveData allows only on the main thread, so onServer
     * must be called there.
     */
    val isLoading = MutableLiveData(false)

    /**
     * Change notices arrive on the main looper, and load then moves the query to an IO thread.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = load()
    }

    init {
        // This must run first, because the next line needs appConf to build the folder list URI.
        MailAppApplication.getComponent(application).inject(this)
        // The true argument also reports changes to URIs below the folder list URI.
        application.contentResolver.registerContentObserver(InboxContentUriResolver.getFolderListUri(appConf), true, observer)
        load()
    }

    override fun onCleared() {
        application.contentResolver.unregisterContentObserver(observer)
    }

    private fun load() {
        // postValue is used because the result arrives on an IO thread. A failure is only logged,
        // and the last posted list stays.
        Observable.fromCallable { folderSync.folders(account.name) }
            .subscribeOn(Schedulers.io())
            .subscribe({ foldersData.postValue(it) }, { log.e(it) })
    }

    /** Calls back on the main thread with the local folder, or null when the store lacks it. */
    fun javaFolderByName(folderName: String, callback: (Folder?) -> Void?) {
        // The Void? return type lets Java callbacks be passed. The lookup runs on IO and the
        // callback runs on the main thread.
        Observable.fromCallable { folderSync.folderByName(account.name, folderName) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback(it) }, { log.e(it) })
    }

    /** Forgets the folder's local envelopes and loads them afresh. */
    suspend fun resyncFolder(context: Context, folderFullName: String) {
        // withContext suspends until the clear has finished on IO, so the sync request is made
        // only after it.
        withContext(Dispatchers.IO) { EnvelopeDataSource(context, account.name).clear(folderFullName) }
        syncRequester.requestFolderSync(account, folderFullName, context, null, appConf.contentAuthority)
    }

    fun createFolder(folderFullName: String) = onServer({ it.createFolder(account.name, folderFullName) })

    fun renameFolder(folderFullName: String, newFullName: String, onDone: () -> Unit) =
        onServer({ it.renameFolder(account.name, folderFullName, newFullName) }, onDone)

    /**
     * Only delete passes an activity, so only its failures show a toast; the other actions'
     * failures are only logged.
     */
    fun deleteFolder(activity: Activity, folderFullName: String) =
        onServer({ it.deleteFolder(account.name, folderFullName) }, {}, activity)

    /** Marks the folder read on the server, then locally. */
    fun markAllAsRead(account: Account, folderFullName: String) = onServer({ api ->
        api.markAllAsRead(account.name, folderFullName)
            .doOnCompleted { EnvelopeDataSource(application, account.name).markAllAsRead(folderFullName) }
    })

    /** Runs the call in the background; on success the folder list is synced and onDone runs, a failure is shown on the activity. */
    private fun onServer(call: (MailApiService) -> Observable<Void>, onDone: () -> Unit = {}, activity: Activity? = null) {
        isLoading.value = true
        // A new service is built for each call, for the account on the mapi endpoint.
        call(serviceBuilderFactory.create(appConf.mapiEndpoint, Optional.of(account)).build(MailApiService::class.java))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { e ->
                isLoading.value = false
                log.e(e)
                activity?.let { Toast.makeText(it, e.message, Toast.LENGTH_LONG).show() }
            }, {
                // Completion, not an emitted item, ends loading, since the item handler is empty.
                isLoading.value = false
                syncRequester.requestFolderListSync(account, appConf.contentAuthority, true, application)
                // onDone runs once the sync request call has returned.
                onDone()
            })
    }
}
