/*
 * Drives the app's main screen around two fields, the current account and the shown folder.
 * onCreate picks the account and builds one drawer item per account, using the item identifier as
 * an index into accounts. Every switch goes through showAccount, which swaps in the account's
 * folder list and then calls showFolder, which swaps in the message list. getSelectedFolder
 * reports the folder field back to the folder list. folderObserver reruns updateBadges whenever
 * folder data changes, and the version check runs alongside all of this. onDestroy undoes the
 * observer registration and the version subscription.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.dmstocking.optional.java.util.Optional;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import javax.inject.Inject;

import kotlin.Unit;
import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderListFragmentBuilder;
import lv.inbox.v2.folders.FolderRecyclerViewAdapter;
import lv.inbox.v2.folders.data.Folder;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.main.BadgePrimaryDrawerItem;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The launcher. Without an account it has the account authenticator open the sign-in and shows the
 * account once one is there. Otherwise: the drawer lists the accounts (badge: INBOX unread; a badge
 * click opens that INBOX filtered to unread) above the current account's folders, and the page
 * shows the selected folder's messages. On start it checks the app version against the server's
 * constraint and closes if this version must be updated.
 */
public class MainActivity extends AppStateFragmentActivity
        implements FolderListFragment.FolderSelectedListener, FolderRecyclerViewAdapter.SelectedFolderProvider {
    private static final String TAG = MainActivity.class.getName();

    /**
     * Filled by the inject call in onCreate, so none of these may be used before it.
     */
    @Inject public AccountManager accountManager;
    @Inject public AppConf appConf;
    @Inject public Prefs prefs;
    @Inject public FolderSync folderSync;
    @Inject public MailSyncRequester syncRequester;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject public AvatarProvider avatarProvider;

    /**
     * Taken once in onCreate. Drawer item identifiers are indices into this array, so its order
     * must stay fixed while the drawer exists.
     */
    private Account[] accounts;
    private Account account;
    /**
     * Set by showFolder and read by getSelectedFolder, so the folder list can highlight the folder
     * shown on the right.
     */
    private String folder;
    private DrawerLayout drawer;
    private MaterialDrawerSliderView slider;
    private Subscription versionCheck;
    /**
     * Its handler runs on the main looper, so updateBadges can touch the drawer views directly.
     */
    private final ContentObserver folderObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            updateBadges();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before checkVersion and the accountManager call, which read injected fields.
        MailAppApplication.getComponent(this).inject(this);
        checkVersion();
        // When this array is empty, onCreate returns before any view or drawer is set up. Only
        // onResume and onDestroy then run against that state.
        accounts = accountManager.getAccountsByType(appConf.getAccountType());
        if (accounts.length == 0) {
            // The host opens the authenticator's sign-in; onResume shows the account once it is added.
            accountManager.addAccount(appConf.getAccountType(), null, null, null, this, null, null);
            return;
        }
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawer = findViewById(R.id.drawer_layout);
        slider = findViewById(R.id.slider);
        String user = getIntent().getStringExtra(Prefs.ACTIVE_USER);
        // An explicit ACTIVE_USER extra wins over the saved active user.
        user = user != null ? user : prefs.getActiveUser();
        // Falls back to the first account, and the loop replaces it with the one whose name
        // matches. With accounts [a@x, b@x] and user b@x, b@x is picked; with no match, a@x stays.
        account = accounts[0];
        for (int i = 0; i < accounts.length; i++) {
            Account a = accounts[i];
            account = a.name.equals(user) ? a : account;
            BadgePrimaryDrawerItem item = new BadgePrimaryDrawerItem();
            item.setIdentifier(i);
            item.setName(new StringHolder(a.name));
            item.setIcon(new ImageHolder(avatarProvider.getAvatarUri(a.name)));
            item.setOnBadgeClickListener((view, drawerItem) -> {
                showAccount(a, "INBOX", Envelope.FLAG_UNSEEN);
                return Unit.INSTANCE;
            });
            slider.getItemAdapter().add(item);
        }
        slider.setOnDrawerItemClickListener((view, item, position) -> {
            showAccount(accounts[(int) item.getIdentifier()], "INBOX", 0);
            return true;
        });
        // Watches the folder list URI and its descendants. It is unregistered in onDestroy.
        getContentResolver().registerContentObserver(InboxContentUriResolver.getFolderListUri(appConf), true, folderObserver);
        String selected = getIntent().getStringExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME());
        folder = selected != null ? selected : "INBOX";
        // Runs only on a fresh start. After recreation the fragment manager restores the fragments
        // already shown.
        if (savedInstanceState == null) {
            showAccount(account, folder, 0);
        }
        // Asks for a folder list sync for every account, not only the shown one, so every badge
        // can be filled.
        for (Account a : accounts) {
            syncRequester.requestFolderListSync(a, appConf.getContentAuthority(), false, this);
        }
        // Fills the badges from stored folders right away, before any sync reports a change.
        updateBadges();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The array was empty at creation and an account now exists, as after sign-in. recreate
        // runs onCreate again with it.
        if (accounts.length == 0 && accountManager.getAccountsByType(appConf.getAccountType()).length > 0) {
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(folderObserver);
        if (versionCheck != null) {
            // Stops the version callback from showing a dialog on a destroyed activity.
            versionCheck.unsubscribe();
        }
        super.onDestroy();
    }

    /** Shows the account's folders and one of its folders, filtered by the flag (0: none). */
    private void showAccount(Account a, String folderName, int filterFlag) {
        account = a;
        prefs.setActiveUser(a.name);
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].equals(a)) {
                // Passing false keeps the drawer's click listener from firing, which would call
                // showAccount again.
                slider.setSelection(i, false);
            }
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.folder_list_container, FolderListFragmentBuilder.newFolderListFragment(a))
                .commit();
        showFolder(folderName, filterFlag);
    }

    private void showFolder(String folderName, int filterFlag) {
        folder = folderName;
        // The message list carries the account and folder, plus any row ids delivered by a push in
        // the launching intent.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.message_list_container, EnvelopeListFragment.newInstance(FragmentArgs.ArgBuilder.newInstance()
                        .setAccount(account)
                        .setFolder(folderName)
                        .setFilterFlag(filterFlag)
                        .setNewIdsFromPush(getIntent().getLongArrayExtra("NEW_ROW_IDS"))))
                .commit();
        // Removing the extra makes the push row ids reach only the first message list. Later
        // folder switches get null.
        getIntent().removeExtra("NEW_ROW_IDS");
        drawer.closeDrawers();
    }

    @Override
    public void onFolderSelected(String folder, Account account, boolean unseen) {
        // The list is built for the account field set by showAccount. The unseen flag becomes
        // FLAG_UNSEEN or 0.
        showFolder(folder, unseen ? Envelope.FLAG_UNSEEN : 0);
    }

    @Override
    public String getSelectedFolder() {
        return folder;
    }

    /** Each account's badge shows the unread count of its INBOX. */
    private void updateBadges() {
        for (IDrawerItem<?> item : slider.getItemAdapter().getAdapterItems()) {
            // Looks up each drawer item's account by its identifier. A missing INBOX or zero
            // unread gives no badge; 3 unread gives the badge "3".
            Folder inbox = folderSync.folderByName(accounts[(int) item.getIdentifier()].name, "INBOX");
            ((BadgePrimaryDrawerItem) item).setBadge(inbox == null || inbox.getUnseen() == 0 ? null : new StringHolder(String.valueOf(inbox.getUnseen())));
        }
        // Without this, the changed badges would not be redrawn.
        slider.getAdapter().notifyAdapterDataSetChanged();
    }

    private void checkVersion() {
        // Built with no account, since the version call runs before any account is chosen. Work
        // happens on the io scheduler and the result arrives on the main thread.
        versionCheck = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.empty())
                .build(MailApiService.class)
                .version()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(constraint -> {
                    // An invalid constraint shows a dialog that cannot be dismissed any other way
                    // than OK, which finishes the activity. A failed check is only logged and the
                    // app stays usable.
                    if (!constraint.isValid()) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.version_must_be_updated)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                                .show();
                    }
                }, e -> Log.e(TAG, "Version check failed", e));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_list_main, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow enabled in onCreate opens the drawer instead of navigating.
        drawer.openDrawer(GravityCompat.START);
        return true;
    }
}
