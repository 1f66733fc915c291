/*
 * Shows one mail folder's message envelopes in a RecyclerView. The list is backed by a local
 * database cursor that is re-queried whenever the envelope content URI changes, with at most one
 * result delivered per second. FragmentArgs holds the view state the rest of the class shares:
 * account, folder, filter flag, search query and row ids from a push notification. Every filter
 * change mutates it and then calls loadData to rebuild the cursor. User actions (delete, mark read
 * or unread, mark important, move, purge) first write to the local envelope store and an operation
 * log, then call requestSyncToServer so a sync pushes them to the server. Deletes are deferred
 * behind an undo snackbar, and sync-state broadcasts plus loadingObservable drive the refresh
 * spinner and the empty-list text.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.jakewharton.rxbinding.view.RxView;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.databinding.FragmentMessageListBinding;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.LoadingState;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.rx.RxBroadcast;
import lv.inbox.rx.RxObservableCursor;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.MoveToDialogFragment;
import lv.inbox.v2.folders.MoveToDialogFragmentBuilder;
import lv.inbox.v2.folders.data.Folder;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Implements FolderChooserDialogListener so the move dialog opened by showMoveToDialog reports the
 * chosen destination back through onFolderSelected.
 */
public class EnvelopeListFragment extends InboxFragment implements MoveToDialogFragment.FolderChooserDialogListener {
    /**
     * Bundle key under which onSaveInstanceState stores the first visible adapter position.
     */
    private static final String FIRST_VISIBLE_ITEM = "FIRST_VISIBLE_ITEM";

    public static final String FILTER_FLAG_KEY = "FILTER_KEY";
    public static final String FILTER_QUERY = "FILTER_QUERY";
    public static final String FROM_MAIN_ACTIVITY = "FROM_MAIN_ACTIVITY";

    private static final String TAG = EnvelopeListFragment.class.getName();
    /**
     * Derived from the class name's hash, so every instance of this fragment gets the same id.
     */
    public static final int MESSAGE_LIST_LOADER_ID = TAG.hashCode();
    /**
     * Intent extras written by startUpstreamActivity; the class-name prefix keeps them apart from
     * other extras on the same intent.
     */
    public static final String ENVELOPE_POSITION = TAG + ".ENVELOPE_POSITION";
    public static final String ENVELOPE_ROWID = TAG + ".ENVELOPE_ROWID";

    public static String MESSAGE_ENVELOPE = "MESSAGE_ENVELOPE";

    @Inject public MailSyncRequester syncRequester;
    @Inject public AppConf appConf;
    @Inject public RXEnvelopeDataSource.Factory rxenvelopeFactory;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject public EnvelopeDataSource.Factory envelopeFactory;
    @Inject public Prefs prefs;
    @Inject public AvatarProvider avatarProvider;
    @Inject public AuthenticationHelper authenticationHelper;

    private LinearLayoutManager layoutManager;
    @Inject public RXOpLogDataSource.Factory oplogFactory;
    @Inject public FolderActionDispatch.Factory folderActions;
    @Inject public RXOutboxDataSource outboxDataSource;
    @Inject public FolderViewModel.JFactory folderViewModel;

    private ActionMode mActionMode;
    private Snackbar mySnackbar;
    private Subscription messageListSubscription;
    private PublishSubject<Boolean> loadingObservable;
    private BaseTransientBottomBar.BaseCallback<Snackbar> snackCallback;
    private LoadingState loadingState;
    private LoadingState.LoadingStateChangeListener loadingStateChangeListener;
    private FragmentArgs fragArgs;
    private EnvelopeCursorRecyclerViewAdapter cursorAdapter;
    private FragmentMessageListBinding messageListBinding;
    private Toast currentToast;

    /**
     * Mirrors the last value passed to setLoading.
     */
    private boolean isLoading = false;

    /**
     * The swipe-to-refresh view is null-checked before use, while emptyText is not. Only the text
     * of emptyText changes here, between the loading and no-messages strings. Its visibility is
     * set separately by the adapter observer in onCreateView.
     */
    private void setLoading(boolean loading) {
        if(messageListBinding.swipeToRefresh != null) {
            messageListBinding.swipeToRefresh.setRefreshing(loading);
        }
        isLoading = loading;
        if(loading) {
            messageListBinding.emptyText.setText(R.string.loading);
        } else {
            messageListBinding.emptyText.setText(R.string.no_messages_found);
        }
    }

    /**
     * Cancels any toast already on screen before showing the next, so rapid sync messages replace
     * each other instead of queueing. A null or empty message, which TextUtils.isEmpty treats
     * alike, just cancels the current toast.
     */
    private void showCurrentSyncAction(String act) {
        if(!TextUtils.isEmpty(act)) {
            if(currentToast != null) {
                currentToast.cancel();
                currentToast = null;
            }
            currentToast = Toast.makeText(getContext(), act, Toast.LENGTH_SHORT);
            currentToast.show();
        } else {
            if(currentToast != null) {
                currentToast.cancel();
                currentToast = null;
            }
        }
    }

    /**
     * Handles a sync-state broadcast. The is-syncing extra defaults to false, so a broadcast
     * without it turns the spinner off. The debug toast appears only when debugging is enabled in
     * Prefs. The title refresh happens only when the broadcast's account name equals this
     * fragment's account name.
     */
    private final Action1<Intent> onSyncAction = (Intent intent) -> {
        String account = intent.getStringExtra(MailSyncAdapter.SYNC_ACCOUNT);
        String action = intent.getStringExtra(MailSyncAdapter.SYNC_MESSAGE);
        boolean isSyncing = intent.getBooleanExtra(MailSyncAdapter.SYNC_IS_SYNCING, false);
        if(prefs.isDebugEnabled()) {
            showCurrentSyncAction(action);
        }
        loadingObservable.onNext(isSyncing);
        if (action == null) {
            action = "";
        }
        Account fragmentAccount = FragmentArgs.newInstance(this).getAccount();
        if (fragmentAccount != null && account.equals(fragmentAccount.name)) {
            updateTitle(action, fragmentAccount);
        }
    };

    /**
     * Looks the folder up by name through the folder view model and passes the result to
     * showFolder as a callback.
     */
    private void updateTitle(String action, Account account) {
        String foldername = fragArgs.getFolder();
        this.folderViewModel.create(account)
                    .javaFolderByName(foldername, folder -> showFolder(foldername, account, folder));
    }

    /**
     * When the folder is not found, a sync of that folder and of the folder list is requested and
     * the title is left unchanged. Otherwise, once an activity is attached, the title is "new
     * messages" in push mode, or the folder's translated name.
     */
    private Void showFolder(String foldername, Account account, Folder folder) {
        Activity activity = getActivity();
        if (folder == null) {
            syncRequester.requestFolderSync(account, foldername, getContext(), loadingObservable, appConf.getContentAuthority());
            syncRequester.requestFolderListSync(account, getContext(), loadingObservable, appConf.getContentAuthority());
            return null;
        }
        if (activity == null) { return null;}
        if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
            activity.setTitle(R.string.new_messages);
        } else {
            activity.setTitle(folder.javaTranslated(activity.getApplicationContext()));
        }
        return null;
    }

    /**
     * Builds the outbox snackbar check only when offline; onCreateView runs it unconditionally.
     * Loading is set true before loadData so the spinner stays up until the first cursor arrives.
     * pollHidden then re-offers undo for rows still in the hidden state.
     */
    @Override public void onResume() {
        super.onResume();
        if (!AndroidUtils.isNetworkAvailable(getContext())) {
            outboxCountCheck();
        }
        loadingState.registerListener(loadingStateChangeListener);
        loadingState.setLoading(true);
        setLoading(true);
        loadData();
        syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
        pollHidden();
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    /**
     * Unsubscribing the cursor stream stops deliveries into a paused fragment before the adapter's
     * cursor is closed. Dismissing the snackbar fires its onDismissed callback, which deletes the
     * pending rows. removeHidden then deletes any rows still marked hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        loadingState.unregisterListener();
        if(messageListSubscription != null) {
            messageListSubscription.unsubscribe();
        }
        cursorAdapter.close();
        if (mySnackbar != null) {mySnackbar.dismiss();}
        removeHidden();
    }

    /**
     * cursorAdapter and layoutManager are both created in onCreateView, so a non-null adapter
     * means the layout manager exists too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (cursorAdapter != null)
        {
            outState.putInt(FIRST_VISIBLE_ITEM, layoutManager.findFirstVisibleItemPosition());
        }
    }

    /**
     * Injection must run first, because every injected field below, such as prefs, syncRequester
     * and appConf, is used from here on.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MailAppApplication.getComponent(getContext()).inject(this);
        this.fragArgs = FragmentArgs.newInstance(this);

        // Listen to sync state broadcasts
        IntentFilter syncIntentFilter = new IntentFilter();
        syncIntentFilter.addAction(MailSyncAdapter.SYNC_STATE);
        syncIntentFilter.addCategory(getContext().getPackageName());
        // Subscribes to the app's sync-state broadcasts, filtered by the SYNC_STATE action and the
        // package-name category. The subscription is kept in the inherited subscriptions
        // collection.
        subscriptions.add(RxBroadcast.fromBroadcast(getContext(), syncIntentFilter)
                .subscribe(onSyncAction,
                e -> Log.e(TAG, "Error on broadcast", e)));
        setHasOptionsMenu(true);
        // loadingObservable is the shared channel through which sync requests, broadcasts and
        // loadData push true or false into setLoading.
        this.loadingObservable = PublishSubject.create();
        subscriptions.add(loadingObservable
                .subscribe((Action1<Boolean>)((Boolean state) -> {
                    setLoading(state);
                }), (Action1<Throwable>) e -> Log.e(TAG, "Error Loading state", e)));
        // fragArgs is already set here, so selectedFolder returns the folder argument. Only when
        // that is null does "INBOX" go to resetRecent; for example, a fragment created without a
        // folder clears the recent state of "INBOX".
        resetRecent(fragArgs.getAccount(), serviceBuilderFactory, appConf.getMapiEndpoint(), selectedFolder() == null ? "INBOX" : fragArgs.getFolder());
        loadingStateChangeListener = (lstate) -> {
            setLoading(lstate);
        };
        // A second source of loading state. Its listener also feeds setLoading, so both this and
        // loadingObservable can toggle the spinner.
        loadingState = new LoadingState(getContext());
        loadingState.registerListener(loadingStateChangeListener);

    }

    /**
     * Inflates through data binding and shows the loading state before any cursor exists.
     */
    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        messageListBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_message_list, container, false);
        layoutManager = new LinearLayoutManager(getContext());
        messageListBinding.messageList.setLayoutManager(layoutManager);
        setLoading(true);
        // The paging listener picks one of three cases. With a search query, it asks the server
        // for more search results. In push mode it does nothing, because the list is the fixed set
        // of pushed row ids. Otherwise it requests the next page of the folder.
        RecyclerView.OnScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                String query = fragArgs.getFilterQuery();
                if (query != null) {
                    syncRequester.requestSearchOnServer(fragArgs.getFilterQuery(), loadingObservable, fragArgs.getAccount(), fragArgs.getFolder(), getContext(), appConf.getContentAuthority());
                    return;
                } else if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                    return;
                }
                syncRequester.requestLoadMore(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
            }
        };
        messageListBinding.messageList.addOnScrollListener(scrollListener);
        // Opens ComposeActivity for the active account on each click of the floating button.
        subscriptions.add(RxView.clicks(messageListBinding.fab).subscribe(o -> {
            Intent i = new Intent(getActivity(), ComposeActivity.class);
            i.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
            startActivity(i);
        }, (e) -> Log.e(TAG, "Error RxClicks", e)));

        // The item layout is chosen once, when the view is created, from the compact-mode
        // preference.
        int itemResource = prefs.isListInCompactMode() ? R.layout.message_list_item_compact : R.layout.message_list_item_relative;
        // The adapter receives one callback per item interaction. Every callback except the delete
        // one calls onAction first, so a pending undo snackbar is dismissed, and its delete
        // committed, before the new action runs.
        cursorAdapter = new EnvelopeCursorRecyclerViewAdapter(
                itemResource, FragmentArgs.newInstance(this).getFolder(), getActivity(), null, true,
                appConf, avatarProvider, prefs,
                (envelope, position, rowid, view) -> {
                    onAction();
                    // Outside action mode a tap opens the message, or continues it in compose when
                    // the folder is the draft folder. Inside action mode the tap only toggles
                    // selection.
                    if(mActionMode == null) {
                        if(isDraft()) {
                            openCompose(position, rowid, envelope);
                        } else {
                            showMessage(position, rowid, envelope);
                        }
                    } else {
                        onListItemCheck(rowid);
                    }
                },
                (rowid) -> {
                    onAction();
                    onListItemCheck(rowid);
                },
                (rowid, view) -> {
                    onAction();
                    // The action mode is started before onListItemCheck, so onListItemCheck finds
                    // mActionMode set and does not start a second one.
                    mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
                    onListItemCheck(rowid);
                },
                (rowid, _view) -> {
                    // This path only shows the undo snackbar. Unlike markAsDeleted, it does not
                    // first set the row to the hidden state, and the delete still runs when the
                    // snackbar is dismissed.
                    showMessagesDeletedSnackbar(new long[] {rowid});
                },
                (rowid, markasread, view) -> {
                    // One callback serves both directions; markasread picks between the read and
                    // unread flag changes for the single row.
                    if(markasread) {
                        markAsRead(new long[] {rowid}, fragArgs.getAccount());
                    } else {
                        markAsUnRead(new long[] {rowid}, fragArgs.getAccount());
                    }
                },
                rxenvelopeFactory.create(fragArgs.getAccountName()), fragArgs);

        // Only onChanged is overridden, so the empty text is shown or hidden on whole-data
        // changes, such as changeCursor, and not on item-range notifications.
        cursorAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                if(cursorAdapter.getItemCount() == 0) {
                    messageListBinding.emptyText.setVisibility(View.VISIBLE);
                } else {
                    messageListBinding.emptyText.setVisibility(View.GONE);
                }
            }
        });
        messageListBinding.messageList.setAdapter(cursorAdapter);
        // Runs after setAdapter so the first cursor delivered by loadData has an adapter to go
        // into.
        loadData();
        outboxCountCheck();
        // Pull-to-refresh first commits any pending delete through onAction, then asks for a sync
        // of the current folder.
        messageListBinding.swipeToRefresh.setOnRefreshListener(() -> {
            onAction();
            syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
        });

        messageListBinding.getRoot().setBackgroundColor(getThemedBackground());
        return messageListBinding.getRoot();
    }

    /**
     * Queries the outbox off the main thread. If it has any rows, a 5000 ms snackbar offers a link
     * to OutboxActivity. The cursor is closed in every case, whether or not the snackbar was
     * shown. Nothing happens when fragArgs or its account is missing.
     */
    private void outboxCountCheck() {
        if (fragArgs != null && fragArgs.getAccount() != null) {
            this.subscriptions.add(this.outboxDataSource.getCursorAllBy(fragArgs.getAccount())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cursor -> {
                        if (cursor.getCount() > 0) {
                            Snackbar.make(getView(), R.string.message_in_outbox, 5000).setAction(R.string.go_to_outbox, new View.OnClickListener() {
                                @Override public void onClick(View view) {
                                    Intent intent = new Intent(getActivity(), OutboxActivity.class);
                                    intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
                                    startActivity(intent);
                                }
                            }).show();
                        }
                        cursor.close();
                    }, e -> {
                        Log.e(TAG, "Error loading outbox", e);
                    }));
        }
    }

    /**
     * Commits deletion of every row in the current folder still in the hidden state. throttleLast
     * delivers at most the latest id array per second, and an empty array does nothing.
     */
    public void removeHidden() {
        this.rxenvelopeFactory.create(fragArgs.getAccountName()).idsForState(fragArgs.getFolder(), EnvelopeDataSource.STATE_HIDDEN)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onBackpressureDrop()
                .throttleLast(1, TimeUnit.SECONDS)
                .subscribe(ls -> {
                    if (ls.length > 0) {
                        doDelete(ls, fragArgs.getAccount());
                    }
                }, e -> Log.e(TAG, "Error CursorAdapter", e));
    }

    /**
     * Runs the same hidden-row query as removeHidden, but offers the undo snackbar for those rows
     * instead of deleting them. For example, rows hidden before a pause and not yet deleted get a
     * new chance to be restored.
     */
    private void pollHidden() {
        this.rxenvelopeFactory.create(fragArgs.getAccountName()).idsForState(fragArgs.getFolder(), EnvelopeDataSource.STATE_HIDDEN)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onBackpressureDrop()
                .throttleLast(1, TimeUnit.SECONDS)
                .subscribe(ls -> {
                    if(ls.length > 0) { showMessagesDeletedSnackbar(ls); }
                }, e -> Log.e(TAG, "Error PollHidden", e));
    }

    /**
     * Sets the rows to the hidden state off the main thread, then shows the undo snackbar once the
     * state change is emitted.
     */
    private void markAsDeleted(long[] rowids) {
        this.rxenvelopeFactory.create(fragArgs.getAccountName()).setEnvelopeState(rowids, EnvelopeDataSource.STATE_HIDDEN)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    showMessagesDeletedSnackbar(rowids);
                }, (e) -> Log.e(TAG, "Error MarkDeleted", e));
    }

    // The messages are deleted once the snackbar is dismissed, unless the user undoes it
    private void showMessagesDeletedSnackbar(long[] rowids) {
        // Dismissing the earlier snackbar fires its onDismissed, so its rows are deleted before
        // this snackbar replaces it in mySnackbar.
        if (mySnackbar != null) { mySnackbar.dismiss(); }
        // Lasts 4000 ms. Timeout, swipe-away and a manual dismiss all end in onDismissed.
        mySnackbar = Snackbar.make(getView(), R.string.email_deleted, 4000);
        // The delete runs on every kind of dismissal. The only way to avoid it is for the undo or
        // tap handlers below to remove this callback before dismissing.
        snackCallback = new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override public void onDismissed(Snackbar transientBottomBar, int event) {
                doDelete(rowids, fragArgs.getAccount());
                // Clearing snackCallback tells the undo handlers there is no pending delete
                // callback left to remove; a newer snackbar's callback stays.
                transientBottomBar.removeCallback(this);
                if (snackCallback == this) { snackCallback = null; }
            }
        };
        mySnackbar.addCallback(snackCallback);
        // The callback is removed before dismiss so that this dismissal does not delete. The rows
        // are then given back to the push-id list if needed and set to the shown state off the
        // main thread.
        mySnackbar.setAction(R.string.undo, (view) -> {
            if ((mySnackbar != null) && (snackCallback != null)) { mySnackbar.removeCallback(snackCallback); }
            responseFromRevertingEnvelopeState(rowids);
            if (mySnackbar != null) { mySnackbar.dismiss(); }
            this.rxenvelopeFactory.create(fragArgs.getAccountName()).setEnvelopeState(rowids, EnvelopeDataSource.STATE_SHOWN)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .forEach(integer -> Timber.tag(TAG).d("Shown: " + rowids));
        });
        // Tapping the snackbar body works like undo. Here the state is restored before the
        // dismiss, which is safe because the delete callback is already removed.
        mySnackbar.getView().setOnClickListener((e) -> {
             if((mySnackbar != null) && (snackCallback != null)) { mySnackbar.removeCallback(snackCallback); }
            responseFromRevertingEnvelopeState(rowids);
            this.rxenvelopeFactory.create(fragArgs.getAccountName()).setEnvelopeState(rowids, EnvelopeDataSource.STATE_SHOWN)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .forEach(integer -> Timber.tag(TAG).d("Shown: " + rowids));
            if(mySnackbar != null) { mySnackbar.dismiss(); }
        });
        // The snackbar appears 700 ms later, posted on the list view. The lambda reads mySnackbar
        // at run time, so it shows whichever snackbar is current then.
        messageListBinding.messageList.postDelayed(() -> mySnackbar.show(), 700);
    }

    /**
     * Acts only in push mode, passing the restored row ids to fragArgs.addShowingIdFromPush.
     */
    private void responseFromRevertingEnvelopeState(long[] rowids) {
        if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) { fragArgs.addShowingIdFromPush(rowids); }
    }

    /**
     * Opening the list cancels all of the app's notifications and resets the notification counter.
     * The Handler is bound to the calling thread's looper and is passed to the cursor factory.
     */
    public void loadData() {
        NotificationManager notifManager= (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancelAll();
        new NotificationCounter(getContext()).reset();
        Log.e(TAG, "calling loadData");
        Handler handler = new Handler();
        // Only one cursor stream is kept. A previous, still-live subscription is dropped before a
        // new one replaces it.
        if(messageListSubscription != null && !messageListSubscription.isUnsubscribed()) {
            messageListSubscription.unsubscribe();
        }
        loadingState.setLoading(true);
        loadingObservable.onNext(true);
        messageListSubscription = RxObservableCursor.fromCursorFactory(
                getContext(),
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                handler,
                () -> {
                    if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                        return envelopeFactory.create(fragArgs.getAccountName()).getCursorForRowIds(fragArgs.getNewIdsFromPush(), fragArgs.getFilterFlag());
                    }
                    return envelopeFactory.create(fragArgs.getAccountName()).getCursorForEnvelopesByFolderFlagAndQuery(fragArgs.getFolder(), fragArgs.getFilterFlag(), fragArgs.getFilterQuery());
                }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .onBackpressureDrop()
          .throttleLast(1, TimeUnit.SECONDS)
          .subscribe(cursor -> {
              Activity activity = getActivity();
              // A cursor that arrives after the fragment is detached is ignored.
              if(activity == null) {
                  return;
              }
              activity.runOnUiThread(() -> {
                // A null cursor, or a missing adapter, requests a folder sync instead of changing
                // the list.
                if (cursorAdapter != null && cursor != null) {
                    if (fragArgs.getFilterQuery() != null) {
                        if (cursor.getCount() == 0) {
                            // With searchTries starting at 3, the first three empty local search
                            // results each trigger a server search, and later ones do not. Nothing
                            // in this class increases the counter.
                            if(searchTries > 0) {
                                searchTries-=1;
                                syncRequester.requestSearchOnServer(fragArgs.getFilterQuery(), loadingObservable, fragArgs.getAccount(), fragArgs.getFolder(), getContext(), appConf.getContentAuthority());
                            }
                        }
                    }
                    // Swaps in the new cursor, then clears both loading sources.
                    cursorAdapter.changeCursor(cursor);
                    loadingState.setLoading(false);
                    loadingObservable.onNext(false);
                } else {
                    Log.e(TAG, "requestFolderSync onLoadFinished");
                    syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
                }
            });
        }, (e) -> {
            Log.e(TAG, "Error loadData()", e);
        });
    }

    /**
     * Toggle the selection state of an item.
     * If the item was the last one in the selection and is unselected, the selection is stopped.
     * If there is no selection yet, the action mode is started.
     */
    private void onListItemCheck(long id) {
        cursorAdapter.toggleSelection(id);
        boolean hasCheckedItems = cursorAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = getSupportActivity().startSupportActionMode(new ActionModeCallback());
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        if (mActionMode != null) {
            // The title is refreshed after each toggle so the count matches the current selection.
            updateActionModeTitle();
        }
    }

    /**
     * Leaves the title unchanged at zero. For example, 3 selected items uses the items_selected
     * plural with quantity 3.
     */
    private void updateActionModeTitle() {
        if(mActionMode != null) {
            int count = cursorAdapter.getSelectedCount();
            if (count > 0) {
                mActionMode.setTitle(getResources().getQuantityString(
                        R.plurals.items_selected, count, count));
            }
        }
    }


    /**
     * A draft is continued in compose. The full Envelope goes in the intent with the
     * continue-from-draft action.
     */
    private void openCompose(int position, long rowid, final Envelope message) {
        Intent intent = new Intent();
        intent.setClass(getContext(), ComposeActivity.class);
        intent.putExtra(Prefs.ACTIVE_USER, message.getAccount().name);
        intent.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_CONTINUE_FROM_DRAFT);
        intent.putExtra(ComposeFragment.ENVELOPE, message);
        startUpstreamActivity(position, rowid, intent, message.getAccount());
    }

    /**
     * The message screen gets no Envelope, only the row id, position and list filters that
     * startUpstreamActivity adds.
     */
    private void showMessage(int position, long rowid, final Envelope message) {
        Intent intent = new Intent();
        intent.setClass(getContext(), MessageActivity.class);
        intent.putExtra(FROM_MAIN_ACTIVITY, true);
        startUpstreamActivity(position, rowid, intent, message.getAccount());
    }

    /**
     * Uses the envelope's account when it has one, else the fragment's account name. The folder,
     * filter flag, query and push ids are copied so the next screen has the same parameters this
     * list was built from.
     */
    private void startUpstreamActivity(int position, long rowid, Intent intent, Account account) {
        if (account != null) {
            intent.putExtra(Prefs.ACTIVE_USER, account.name);
        } else {
            intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
        }
        intent.putExtra(ENVELOPE_ROWID, rowid);
        intent.putExtra(ENVELOPE_POSITION, position);
        intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), fragArgs.getFolder());
        intent.putExtra(FILTER_FLAG_KEY, fragArgs.getFilterFlag());
        intent.putExtra(FILTER_QUERY, fragArgs.getFilterQuery());
        intent.putExtra("NEW_ROW_IDS", fragArgs.getNewIdsFromPush());
        startActivity(intent);
    }

    /**
     * Collapsing search clears the query and reloads. Clearing the text to "" also clears the
     * query and reloads through onCloseSearch, even before the view collapses.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_list_main, menu);

        final MenuItem search = menu.findItem(R.id.menu_search);
        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
            @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                onCloseSearch();
                loadData();
                return true;
            }

            @Override public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                makeSearch(query);
                return true;
            }

            @Override public boolean onQueryTextChange(String newText) {
                if(newText.equals("")) {
                    onCloseSearch();
                }
                return true;
            }
        });
        final MenuItem purgeItem = menu.findItem(R.id.menu_purge_all);
        // Purge-all is visible only when Folder.isWasteFolder accepts the current folder.
        purgeItem.setVisible(lv.inbox.mailapp.rest.model.Folder.isWasteFolder(this.fragArgs.getFolder()));
    }

    /**
     * In push mode, home clears the filters to show the full folder instead of navigating up.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                if(isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                    clearFilters();
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
            case R.id.message_list_filter_clear: {
                clearFilters();
                return true;
            }
            case R.id.message_list_filter_unread: {
                filterUnread();
                return true;
            }
            case R.id.message_list_filter_important: {
                filterImportant();
                return true;
            }
            case R.id.menu_purge_all: {
                askPurgeAll();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for confirmation; only OK calls purgeAll.
     */
    private void askPurgeAll() {
        new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.are_you_sure_to_purge_all_messages_in_folder)
                        .setPositiveButton(R.string.ok,
                                (DialogInterface di, int x) -> {
                                    purgeAll();
                                    di.dismiss();
                                })
                        .setNegativeButton(R.string.cancel, (DialogInterface di, int x) -> {
                            di.dismiss();
                        })
                        .show();
    }

    /**
     * Records a purge of the folder in the operation log off the main thread, then requests a sync
     * once the write emits. The information dialog is shown right away, without waiting for the
     * write.
     */
    private void purgeAll() {
        RXOpLogDataSource ds = oplogFactory.create(fragArgs.getAccount());
        subscriptions.add(ds.purgeAll(fragArgs.getFolder())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    (v) -> {
                        requestSyncToServer();
                    }, (e) -> {
                        Log.e(TAG, "failed to insert action", e);
                    }
                ));
        new AlertDialog.Builder(getActivity())
            .setMessage(R.string.action_will_run_in_background_and_will_take_some_time)
            .setPositiveButton(R.string.ok, (DialogInterface d, int x) -> { d.dismiss(); })
            .show();
    }

    /**
     * Also leaves push mode, so the unread filter applies to the whole folder.
     */
    private void filterUnread() {
        fragArgs.setFilterFlag(Envelope.FLAG_UNSEEN);
        fragArgs.unsetNewIdsFromPush();
        loadData();
    }

    /**
     * Push ids are kept, so in push mode the important flag narrows the pushed rows through
     * getCursorForRowIds.
     */
    private void filterImportant() {
        fragArgs.setFilterFlag(Envelope.FLAG_IMPORTANT);
        loadData();
    }

    /**
     * Case-insensitive match on the exact path, so "inbox/Draft" counts but a subfolder below it
     * does not.
     */
    private boolean isDraft() {
        return (fragArgs.getFolder().equalsIgnoreCase("INBOX/draft"));
    }

    /**
     * A move into "INBOX/trash" becomes a delete through doDelete. That comparison is
     * case-sensitive, unlike the trash check in trashMenuAdd.
     */
    @Override
    public void onFolderSelected(lv.inbox.mailapp.rest.model.Folder dest, @NotNull long[] rowIds) {
        Account account = fragArgs.getAccount();
        if(dest.getFullname().equals("INBOX/trash")) {
            doDelete(rowIds, account);
        } else {
            moveMessagesTo(rowIds, account, dest);
        }
    }


    /**
     * Callback for the multi-selection action bar. The private constructor means only this
     * fragment creates it, from the long-press callback and from onListItemCheck.
     */
    public class ActionModeCallback implements ActionMode.Callback {
        private ActionModeCallback() {}

        /**
         * Swipe gestures are turned off while selecting and turned back on in onDestroyActionMode.
         */
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(getContextMenu(), menu);
            trashMenuAdd(menu);
            cursorAdapter.enableSwipe(false);
            return true;
        }

        /**
         * In the trash folder, the move action is relabelled as restore and the mark-as submenu is
         * hidden.
         */
        private void trashMenuAdd(Menu menu) {
            if(fragArgs.getFolder().equalsIgnoreCase("INBOX/trash")) {
                menu.findItem(R.id.message_list_action_move).setTitle(R.string.restore);
                menu.findItem(R.id.message_mark_as_menu).setVisible(false);
            }
        }

        /**
         * Each action reads the selected ids before mode.finish, because finishing runs
         * onDestroyActionMode, which clears the selection. Select-all leaves the mode open.
         */
        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            onAction();
            switch (item.getItemId()) {
                case R.id.message_list_action_mark_as_read: {
                    long[] ids = setToLong(cursorAdapter.getSelectedIds());
                    markAsRead(ids, fragArgs.getAccount());
                    mode.finish();
                    break;
                }

                case R.id.message_list_action_mark_as_unread: {
                    markAsUnRead(setToLong(cursorAdapter.getSelectedIds()), fragArgs.getAccount());
                    mode.finish();
                    break;
                }

                case R.id.message_list_action_mark_as_important: {
                    markImportant(setToLong(cursorAdapter.getSelectedIds()), fragArgs.getAccount());
                    mode.finish();
                    break;
                }

                case R.id.message_list_action_mark_as_unimportant: {
                    markUnImportant(setToLong(cursorAdapter.getSelectedIds()), fragArgs.getAccount());
                    mode.finish();
                    break;
                }

                case R.id.message_list_action_move: {
                    showMoveToDialog(cursorAdapter.getSelectedIds());
                    mode.finish();
                    break;
                }

                case R.id.message_list_action_delete: {
                    markAsDeleted(setToLong(cursorAdapter.getSelectedIds()));
                    mode.finish();
                    break;
                }

                case R.id.message_list_action_select_all: {
                    selectAll();
                    break;
                }

                default: return false;
            }
            return true;
        }

        /**
         * Every close of the action mode requests a sync, whether or not an action ran.
         * mActionMode is reset so the next selection starts a new mode.
         */
        @Override public void onDestroyActionMode(ActionMode mode) {
            cursorAdapter.removeSelection();
            cursorAdapter.enableSwipe(true);
            mActionMode = null;
            requestSyncToServer();
        }

        /**
         * Returns false: the menu is not changed on prepare.
         */
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

    /**
     * Selects only rows that have a bound view between the first and last visible positions. Each
     * item view's tag must hold its row id as a Long. For example, visible positions 4 to 9 select
     * at most 6 rows, and rows off screen stay unselected. On an empty list both positions are -1,
     * and the single lookup finds no view.
     */
    private void selectAll() {
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        for (int position = firstPosition; position <= lastPosition; position++) {
            View child = layoutManager.findViewByPosition(position);
            if(child != null) {
                long id = (Long) child.getTag();
                cursorAdapter.selectView(id, true);
            }
        }
        updateActionModeTitle();
    }

    /**
     * The chosen destination comes back through onFolderSelected.
     */
    private void showMoveToDialog(Set<Long> ids) {
        long[] longIds = setToLong(ids);

        MoveToDialogFragment moveDialogFrag = MoveToDialogFragmentBuilder.newMoveToDialogFragment(
                fragArgs.getAccount(),
                longIds,
                fragArgs.getFolder());
        moveDialogFrag.show(getFragmentManager(), "FolderChooser");
    }


    /**
     * Returns "INBOX" only before onCreate has set fragArgs; after that it returns the folder
     * argument, which may be null.
     */
    public String selectedFolder() {
        if(fragArgs == null) {
            return "INBOX";
        }
        return fragArgs.getFolder();
    }

    /**
     * Menu resource inflated by ActionModeCallback.onCreateActionMode.
     */
    public int getContextMenu() {
        return R.menu.message_list_edit_context;
    }

    /**
     * Dismissing the pending snackbar runs its onDismissed callback, which commits the pending
     * delete.
     */
    public void onAction() {
        if(mySnackbar != null) { mySnackbar.dismiss(); }
    }

    /**
     * Looks up the rows' server keys, then concat runs the operation-log delete entries before the
     * local rows are removed, so the keys are captured before the rows disappear. A sync is
     * requested only on completion; on error it is only logged.
     */
    private void doDelete(long[] rowIds, Account account) {
        onAction();
        RXEnvelopeDataSource dsenvelope = this.rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplogs = oplogFactory.create(account);
        dsenvelope.getEnvelopeKeysByRowIds(rowIds).flatMap((EnvelopeKey[] keys) -> Observable.concat(oplogs.deleteMessage(keys), dsenvelope.deleteByRowids(rowIds)))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .forEach(
            o -> {},
            e -> {
                Log.e(TAG, "Failed to get envelopes by rowids", e);
            }, () -> {
                requestSyncToServer();
            }
        );
    }

    /**
     * Locally swaps the unseen flag for seen, then logs a seen=true flag operation for the server.
     * A sync is requested only after all three steps complete.
     */
    private void markAsRead(long[] rowIds, @NonNull Account account) {
        onAction();
        RXEnvelopeDataSource dsenvelope = this.rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplogs = this.oplogFactory.create(account);
        subscriptions.add(dsenvelope.getEnvelopeKeysByRowIds(rowIds)
                .flatMap((EnvelopeKey[] envelopes) -> {
                    return Observable.concat(
                            dsenvelope.removeFlag(rowIds, Envelope.FLAG_UNSEEN),
                            dsenvelope.addFlag(rowIds, Envelope.FLAG_SEEN),
                            oplogs.flagMessage(envelopes, Envelope.FLAG_SEEN, true)
                    );
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(serializable -> {},
                    (e) -> {
                        Log.e(TAG, "markAsRead: Failed to mark messages", e);
                    }, () -> {
                        requestSyncToServer();
                    }
                ));
    }

    /**
     * Mirror of markAsRead: swaps seen for unseen locally and logs seen=false. It does not call
     * onAction first.
     */
    private void markAsUnRead(long[] rowIds, Account account) {
        RXEnvelopeDataSource dsenvelope = this.rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplogs = oplogFactory.create(account);
        subscriptions.add(dsenvelope.getEnvelopeKeysByRowIds(rowIds)
                .flatMap((EnvelopeKey[] envelopes) ->
                    Observable.concat(
                            dsenvelope.removeFlag(rowIds, Envelope.FLAG_SEEN),
                            dsenvelope.addFlag(rowIds, Envelope.FLAG_UNSEEN),
                            oplogs.flagMessage(envelopes, Envelope.FLAG_SEEN, false)
                    ))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(serializable -> {},
                        (e) -> {
                    Log.e(TAG, "markAsUnRead: Failed to mark messages", e);
                }, () -> {
                    requestSyncToServer();
                }));
    }

    /**
     * Adds the important flag locally and logs it for the server; a sync follows completion.
     */
    private void markImportant(long[] rowIds, Account account) {
        RXEnvelopeDataSource dsenvelope = this.rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplogs = this.oplogFactory.create(account);

        subscriptions.add(dsenvelope.getEnvelopeKeysByRowIds(rowIds).flatMap((EnvelopeKey[] envelopes) ->
            Observable.concat(
                dsenvelope.addFlag(rowIds, Envelope.FLAG_IMPORTANT),
                oplogs.flagMessage(envelopes, Envelope.FLAG_IMPORTANT, true)
            )
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Serializable v) -> {},
                (e) -> {
                    Log.e(TAG, "markImportant: Failed to mark messages", e);
                }, () -> {
                    requestSyncToServer();
                }));
    }

    /**
     * Here the sync request sits in the item handler, so it runs once for each item the chain
     * emits rather than on completion.
     */
    private void markUnImportant(long[] rowIds, Account account) {
        RXEnvelopeDataSource dsenvelope = this.rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplogs = this.oplogFactory.create(account);
        subscriptions.add(dsenvelope.getEnvelopeKeysByRowIds(rowIds)
                .flatMap((EnvelopeKey[] envelopes) ->
                        Observable.concat(
                                dsenvelope.removeFlag(rowIds, Envelope.FLAG_IMPORTANT),
                                oplogs.flagMessage(envelopes, Envelope.FLAG_IMPORTANT, false)
                        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Serializable r) -> {
                    requestSyncToServer();
                }, (e) -> {
                    Log.e(TAG, "markUnImportant: Failed to mark messages", e);
                }));
    }

    /**
     * In push mode the rows can come from different folders, so each envelope is moved from its
     * own folder, one message uid at a time. Otherwise all rows are taken to be in the current
     * folder, and one move operation covers all their uids. In both cases the local copies are
     * deleted after the move is logged.
     */
    private void moveMessagesTo(long[] rowIds, Account account, lv.inbox.mailapp.rest.model.Folder dest) {
        String folderName = FragmentArgs.newInstance(this).getFolder();
        RXEnvelopeDataSource rxdsenvelopes =  rxenvelopeFactory.create(account.name);
        RXOpLogDataSource rxdsoplog = oplogFactory.create(account);
        Observable cmd;
        if(isShowingRecentFromPush(this.fragArgs.getNewIdsFromPush())) {
            cmd = rxdsenvelopes.getEnvelopesByRowIds(rowIds).flatMap(envelopes ->
                Observable.from(envelopes)
                        .flatMap((Envelope envelope) -> {
                            return Observable.concat(
                                    rxdsoplog.moveMessage(envelope.getFolder(), dest.getFullname(), new long[]{envelope.getMsguid()}),
                                    rxdsenvelopes.deleteByMsgUids(envelope.getFolder(), new long[]{envelope.getMsguid()})
                            );
                        })
            );
        } else {
            cmd = rxdsenvelopes.getMsgUidsByRowIds(rowIds).flatMap((long[] msguids) -> Observable.concat(
                    rxdsoplog.moveMessage(folderName, dest.getFullname(), msguids),
                    rxdsenvelopes.deleteByMsgUids(FragmentArgs.newInstance(this).getFolder(), msguids)));
        }
        subscriptions.add(cmd.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {},
                    (e) -> {
                        Timber.tag(TAG).e("error while message move", e);
                    }, () -> {
                    requestSyncToServer();
                })
        );
    }


    /**
     * Leaves push mode before setting the query, so the search covers the folder.
     */
    private void makeSearch(String query) {
        fragArgs.unsetNewIdsFromPush();
        fragArgs.setFilterQuery(query);
        loadData();
    }

    /**
     * Returns to the plain folder view by clearing the push ids, query and flag, then reloading.
     */
    private void clearFilters() {
        fragArgs.unsetNewIdsFromPush();
        fragArgs.unsetFilterQuery();
        fragArgs.unsetFilterFlag();
        loadData();
    }

    /**
     * True only for a non-null, non-empty array; this decides push mode everywhere in the class.
     */
    public static boolean isShowingRecentFromPush(long[] rows) {
        if(rows != null && rows.length > 0){ return true; }
        return false;
    }

    /**
     * Clears only the query; a flag filter stays in effect.
     */
    private void onCloseSearch() {
        fragArgs.unsetFilterQuery();
        loadData();
    }

    /**
     * Server searches still allowed when a local search comes back empty, used in loadData.
     */
    private int searchTries = 3;
    /**
     * Unboxes in the set's iteration order. A null element throws NullPointerException on
     * unboxing, and an empty set gives an empty array.
     */
    public static long[] setToLong(Set<Long> setOfLong) {
        long[] arrayOfLong = new long[ setOfLong.size() ];

        int index = 0;
        for (Long longobj : setOfLong) {
            arrayOfLong[index] = longobj;
            index ++;
        }
        return arrayOfLong;
    }

    /**
     * Turns the spinner on before asking for an upload sync of the current folder.
     */
    private void requestSyncToServer() {
        loadingObservable.onNext(true);
        syncRequester.requestSyncToServer(fragArgs.getAccount(), appConf.getContentAuthority(), fragArgs.getFolder(),  getContext());
    }

    /**
     * Calls clearRecent with the identifier built as account name, "@", then account type. The
     * call runs off the main thread, and its result and errors are both ignored.
     */
    public static void resetRecent(Account account, ServiceBuilder.Factory serviceBuilderFactory, String mapiEndpoint, String foldername) {
        serviceBuilderFactory.create(mapiEndpoint, Optional.of(account))
                .build(MailApiService.class)
                .clearRecent(account.name + "@" + account.type, foldername)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .forEach(v -> {}, e -> {});

    }

    /**
     * Stores the builder's arguments, which FragmentArgs.newInstance later reads back from the
     * fragment.
     */
    public static EnvelopeListFragment newInstance(FragmentArgs.ArgBuilder b) {
        EnvelopeListFragment fragment = new EnvelopeListFragment();
        fragment.setArguments(b.build());
        return fragment;
    }
}
