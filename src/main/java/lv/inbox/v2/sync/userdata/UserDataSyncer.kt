package lv.inbox.v2.sync.userdata

import android.app.Activity
import android.util.Log
import lv.inbox.mailapp.rest.retrofit.MailApiService
import lv.inbox.v2.folders.data.FolderSync
import lv.inbox.v2.rest.UserAuthentication
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** After sign-in: pulls the account's data that the app keeps (its folder list), then hands back on the main thread. */
class UserDataSyncer(private val user: UserAuthentication, private val api: MailApiService, private val folderSync: FolderSync) {
    fun interface Factory {
        fun create(user: UserAuthentication): UserDataSyncer
    }

    /** onDone runs when the data is stored, and also when it could not be had, so that the setup goes on. */
    fun performSyncFromServerJava(activity: Activity, onDone: () -> Unit) {
        api.folders(user.account.name)
            .doOnNext { folderSync.store(user.account, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onDone() }, {
                Log.e("UserDataSyncer", "Failed to sync the user's data", it)
                onDone()
            })
    }
}
