/*
 * Shows one account's mail folders in a pull-to-refresh list and handles taps and long-press
 * actions on them. A FolderViewModel, built lazily from the injected Application and the account
 * argument, supplies the folder list and a loading flag; their observers feed the adapter and the
 * refresh spinner. onResume and swipe-to-refresh ask MailSyncRequester for a forced folder-list
 * sync. A tap goes through showFolderByName, which opens OutboxActivity for the outbox and
 * otherwise passes the name to the host activity. A long press opens a popup menu chosen by folder
 * kind, and its items call FolderActions or the view model.
 */
package lv.inbox.v2.folders

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import la.inbox.mailapp.R
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.activity.outbox.OutboxActivity
import lv.inbox.mailapp.sync.MailSyncRequester
import lv.inbox.mailapp.util.Prefs
import lv.inbox.mailapp.widget.FullScreenLoadingProgress
import lv.inbox.mailapp.widget.InboxFragment
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.settings.FolderSettingsActivity
import timber.log.Timber
import javax.inject.Inject

@FragmentWithArgs
class FolderListFragment : InboxFragment() {
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var cursorAdapter: FolderRecyclerViewAdapter
    private val log = Timber.tag(TAG)
    private lateinit var layoutManager: RecyclerView.LayoutManager
    /**
     * Host activity viewed as the source of the current selection, so long-press actions can tell
     * whether the folder they change is the one on screen.
     */
    private lateinit var selectedFolderProvider: FolderRecyclerViewAdapter.SelectedFolderProvider

    @Inject
    lateinit var am: AccountManager

    @Inject
    lateinit var application: Application

    @Arg
    var account: Account? = null

    /**
     * Null when no account argument was given; every use goes through safe calls, so without an
     * account the list never loads and menu actions do nothing. It is first read in onCreateView,
     * after onCreate has filled in the arguments and the injected Application that the factory
     * needs.
     */
    val model: FolderViewModel? by lazy {
        account?.let {
            val factory = FolderViewModel.Factory(application, it)
            ViewModelProviders.of(this, factory).get(FolderViewModel::class.java)
        }
    }

    override fun onResume() {
        super.onResume()
        // Forces a folder-list sync every time the fragment comes back to the foreground.
        requestFolderSync(true)
    }

    @Inject
    lateinit var syncRequester: MailSyncRequester

    /**
     * Drives the swipe spinner instead of a full-screen overlay; show or hide before onCreateView
     * has assigned swipeRefresh would throw on the lateinit field.
     */
    private val loading = object : FullScreenLoadingProgress(context) {
        override fun show() {
            swipeRefresh.isRefreshing = true
        }

        override fun hide() {
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Logs failures from the resync coroutine launched in the long-press menu instead of letting
     * them propagate.
     */
    val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        log.e(throwable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The instance is kept across configuration changes, so injected fields and the lazy model
        // survive while the view is rebuilt.
        setRetainInstance(true)
        // Must run before anything reads account or model, since it copies the account out of the
        // argument bundle.
        FolderListFragmentBuilder.injectArguments(this)
        MailAppApplication.getComponent(context).inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        log.d(TAG, "OnCreate")
        // Throws ClassCastException if the host activity does not implement
        // SelectedFolderProvider.
        selectedFolderProvider = activity as FolderRecyclerViewAdapter.SelectedFolderProvider

        cursorAdapter = FolderRecyclerViewAdapter(
            FolderRecyclerViewAdapter.Companion.PushDisabledVisibility.Gone,
            true,
            R.layout.folder_list_item,
            activity as Activity,
            activity as FolderRecyclerViewAdapter.SelectedFolderProvider,
            getLayoutInflater(savedInstanceState)
        )
        // Both observers are bound to the view lifecycle, so they detach with the view and are
        // registered again for the next one. LiveData delivers only once that lifecycle is
        // started, after swipeRefresh below has been assigned.
        model?.folders?.observe(viewLifecycleOwner, object : Observer<List<Folder>> {
            override fun onChanged(it: List<Folder>) {
                log.i("Folder list for ${account?.name}: $it")
                cursorAdapter.submitList(it)
                loading.hide()
            }
        })
        model?.isLoading?.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(it: Boolean) {
                if (it) loading.show() else loading.hide()
            }
        })


        val v: View = inflater.inflate(R.layout.folder_list, container, false)
        // The root of the inflated layout has to be the SwipeRefreshLayout, or this cast fails.
        swipeRefresh = v as SwipeRefreshLayout
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                log.d(TAG, "On Refresh")
                requestFolderSync(true)
            }
        })
        val settingsButton: View = swipeRefresh.findViewById(R.id.folder_settings_item)
        settingsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                context?.let { context ->
                    account?.let { account ->
                        startActivity(FolderSettingsActivity.newIntent(context, account))
                    }
                }
            }
        })
        val listView: RecyclerView =
            swipeRefresh.findViewById(R.id.listView)
        listView.setAdapter(cursorAdapter)
        // A one-span vertical staggered grid, which lays items out as a plain vertical list.
        layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        listView.setLayoutManager(layoutManager)
        listView.setItemAnimator(DefaultItemAnimator())

        cursorAdapter.setOnFolderClickListener(object : FolderRecyclerViewAdapter.OnFolderClickListener {
            override fun onItemClick(v: View, folder: lv.inbox.mailapp.rest.model.Folder) {
                log.d(TAG, "Selected Folder: $folder")
                showFolderByName(folder.fullname)
            }
        })

        cursorAdapter.setOnFolderLongClickListener(object : FolderRecyclerViewAdapter.OnFolderClickListener {
            override fun onItemClick(v: View, folder: lv.inbox.mailapp.rest.model.Folder) {
                /** If a folder action succeeds then select inbox, if the current folder is not present now */
                val gotoInboxWhenCurrentAbsent = {
                    if (selectedFolderProvider.selectedFolder == folder.fullname) {
                        showFolderByName("INBOX")
                    }
                }

                context?.let { context ->
                    val popupMenu = PopupMenu(context, v)
                    // INBOX is checked first, so it gets the inbox menu even when it also counts
                    // as a default folder.
                    when {
                        folder.fullname == "INBOX" -> popupMenu.inflate(R.menu.folder_list_context_inbox)
                        folder.isDefaultFolder -> popupMenu.inflate(R.menu.folder_list_context_default)
                        else -> popupMenu.inflate(R.menu.folder_list_context_user)
                    }
                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            when (item.itemId) {
                                R.id.create_folder -> {
                                    FolderActions.showCreateFolderDialog(activity, model)
                                    return true
                                }
                                R.id.rename_folder -> {
                                    activity?.let { activity ->
                                        model?.let { model ->
                                            FolderActions.showRenameFolderDialog(
                                                activity,
                                                model,
                                                folder.fullname
                                            ) {
                                                // Switching the selection is posted to the UI thread
                                                // because it changes the host activity's state.
                                                activity.runOnUiThread { gotoInboxWhenCurrentAbsent() }
                                            }
                                        }
                                    }
                                    return true
                                }
                                R.id.resync -> {
                                    // Runs in the fragment's lifecycleScope, so the resync is
                                    // cancelled when the fragment is destroyed; thrown errors go
                                    // to exceptionHandler.
                                    this@FolderListFragment.context?.let {
                                        lifecycleScope.launch(exceptionHandler) {
                                            model?.resyncFolder(it, folder.fullname)
                                        }
                                    }
                                    return true
                                }
                                R.id.mark_all_as_read -> {
                                    log.d(TAG, "MARKING ALL AS READ")
                                    account?.let { account ->
                                        markAllAsRead(account, folder.fullname)
                                    }
                                    return true
                                }
                                R.id.delete_folder -> {
                                    activity?.let {
                                        model?.deleteFolder(it, folder.fullname)
                                        // The switch to INBOX runs straight after deleteFolder is
                                        // called, without waiting for its outcome.
                                        gotoInboxWhenCurrentAbsent.invoke()
                                    }
                                    return true
                                }
                            }
                            // Ids not handled above return false, leaving the click to other
                            // handlers.
                            return false
                        }
                    })
                    popupMenu.show()
                }
            }
        })

        return swipeRefresh
    }

    /**
     * Creating new Folder
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the toolbar create action, which opens the same dialog as the popup's create
        // item; any other id goes to the superclass.
        return when (item.itemId) {
            R.id.folder_list_menu_create_folder -> {
                log.d(TAG, "Creating folder")
                FolderActions.showCreateFolderDialog(activity, model)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun markAllAsRead(account: Account, folder: String) {
        activity?.let {
            model?.markAllAsRead(account, folder)
            // The dialog appears as soon as the request is handed to the model and only informs
            // the user; OK just closes it.
            AlertDialog.Builder(it)
                .setMessage(R.string.action_will_run_in_background_and_will_take_some_time)
                .setPositiveButton(R.string.ok) { _, _ -> }
                .show()
        }
    }

    /**
     * Does nothing without an account. Every caller in this class passes true.
     */
    fun requestFolderSync(force: Boolean) {
        account?.let {
            syncRequester.requestFolderListSync(
                it, appConf.contentAuthority, force, context
            )
        }
    }

    interface FolderSelectedListener {
        fun onFolderSelected(folder: String, account: Account?, unseen: Boolean)
    }

    fun showFolderByName(folder: String) {
        // The outbox pseudo-folder opens its own activity, keyed by the account name; account!!
        // throws if no account was set.
        if (folder == "SPECIAL/outbox") {
            val i = Intent(activity, OutboxActivity::class.java)
            i.putExtra(Prefs.ACTIVE_USER, account!!.name)
            startActivity(i)
        } else {
            try {
                // A null activity gives a null listener and the call is skipped. An activity that
                // lacks the interface fails the cast, which is rethrown with a clearer message.
                val listener = activity as FolderSelectedListener?
                listener?.onFolderSelected(folder, account, false)
            } catch (e: ClassCastException) {
                throw RuntimeException("Parent activity must implement FolderSelectedListener", e)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val TAG = "FolderListFragment"
        /**
         * Derived from the class name's hash, so it stays the same for as long as the class name
         * does.
         */
        val FOLDER_LIST_LOADER_ID = FolderListFragment::class.java.name.hashCode()
        /**
         * Both key strings are prefixed with the class name to keep them apart from keys used
         * elsewhere.
         */
        val SELECTED_FOLDER_HREF = FolderListFragment::class.java.name + ".SELECTED_FOLDER_HREF"
        val SELECTED_FOLDER_NAME = FolderListFragment::class.java.name + ".SELECTED_FOLDER_NAME"
    }
}
