/*
 * Shows an account's folders from the server as a multiple-choice list, with each folder ticked
 * according to its push flag. Each tap sends that row's new tick state back to the server. The
 * account name comes from the extra that newIntent puts in. All calls are kept in one
 * CompositeSubscription, which onDestroy unsubscribes so late answers no longer reach the
 * destroyed screen.
 */
package lv.inbox.v2.folders.settings

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.github.dmstocking.optional.java.util.Optional
import la.inbox.mailapp.R
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.activity.AppStateFragmentActivity
import lv.inbox.mailapp.rest.retrofit.MailApiService
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder
import lv.inbox.mailapp.util.AppConf
import lv.inbox.mailapp.util.Prefs
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import javax.inject.Inject

/** The account's folders with the settings the server keeps for each: a ticked folder has new-mail push. */
class FolderSettingsActivity : AppStateFragmentActivity() {
    companion object {
        /**
         * JvmStatic lets Java callers write FolderSettingsActivity.newIntent without going through
         * Companion.
         */
        @JvmStatic
        fun newIntent(context: Context, account: Account): Intent =
            Intent(context, FolderSettingsActivity::class.java).putExtra(Prefs.ACTIVE_USER, account.name)
    }

    @Inject
    lateinit var serviceBuilderFactory: ServiceBuilder.Factory

    @Inject
    lateinit var appConf: AppConf

    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before appConf and serviceBuilderFactory are read below.
        MailAppApplication.getComponent(this).inject(this)
        setTitle(R.string.folder_settings)
        val account = Account(intent.getStringExtra(Prefs.ACTIVE_USER), appConf.accountType)
        val api = serviceBuilderFactory.create(appConf.mapiEndpoint, Optional.of(account)).build(MailApiService::class.java)
        val list = ListView(this)
        // The ListView keeps the tick state itself, so the click handler can read the toggled
        // value from it.
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        setContentView(list)
        subscriptions.add(api.folders(account.name).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ folders ->
                list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, folders.map { it.fullname })
                // Row i stands for folders[i] because the adapter was built from the same list in
                // the same order.
                folders.forEachIndexed { i, folder -> list.setItemChecked(i, folder.push) }
                // By the time this listener runs the ListView has already toggled row i, so
                // isItemChecked gives the state to send: ticking an unticked row sends true.
                list.setOnItemClickListener { _, _, i, _ ->
                    subscriptions.add(api.folderPush(account.name, folders[i].fullname, list.isItemChecked(i))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({}, { e -> Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }))
                }
            }, { e -> Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }))
    }

    override fun onDestroy() {
        // Unsubscribing first drops any pending folder or push answer before the activity goes
        // away.
        subscriptions.unsubscribe()
        super.onDestroy()
    }
}
