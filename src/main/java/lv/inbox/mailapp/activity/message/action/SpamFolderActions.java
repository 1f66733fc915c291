/*
 * Adds two menu items for a message, block sender and not spam. Each one resolves the row id to
 * message uids and makes one API call per uid, merging the calls. The merged observable goes to
 * UnsubscribeAction.deletedObs, which subscribes, reports errors and finishes the activity when
 * the stream completes. The constructor receives the shared dependencies and the per-screen
 * values; the Factory interface creates an instance from the per-screen values only.
 */
package lv.inbox.mailapp.activity.message.action;

import android.accounts.Account;
import android.app.Activity;
import android.view.Menu;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;

import rx.subscriptions.CompositeSubscription;

public class SpamFolderActions implements MenuAction {

    private static String TAG = SpamFolderActions.class.getSimpleName();

    private final AppConf appConf;
    private final ServiceBuilder.Factory serviceBuilderFactory;
    private final RXEnvelopeDataSource.Factory rxenvelopeDatasource;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private final Activity activity;
    private final Account account;
    private final String folderName;
    private final long rowId;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Order values 101 and 102 place block sender before not spam; neither item has a group or
        // id.
        menu.add(
                Menu.NONE,
                Menu.NONE,
                101,
                R.string.block_sender
        ).setOnMenuItemClickListener(x -> {
            blockSender(rowId);
            return true;
        });

        menu.add(
                Menu.NONE,
                Menu.NONE,
                102,
                R.string.not_spam
        ).setOnMenuItemClickListener(x -> {
            notSpam(rowId);
            return true;
        });
    }

    private void blockSender(long rowId) {
        // A service instance is built on each click from the configured endpoint and the account.
        final MailApiService mailApiService = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);
        rx.Observable<Void> obs =
                rxenvelopeDatasource.create(account.name)
                        .getMsgUidsByRowIds(new long[]{rowId})
                        .flatMap(msgUids -> {
                            // One row id may map to several uids. merge runs their calls together
                            // and completes when all complete; an empty uid list completes at
                            // once, so the activity is finished without any call.
                            List<rx.Observable<Void>> obss = new LinkedList<>();
                            for (long msgUid : msgUids) {
                                obss.add(mailApiService.blockSender(account.name, folderName, msgUid));
                            }
                            return rx.Observable.merge(obss);
                        });
        // On completion deletedObs finishes the activity; an HTTP 507 error shows the limit dialog
        // instead.
        UnsubscribeAction.deletedObs(rowId, obs, activity);
    }

    private void notSpam(long rowId) {
        // Same flow as blockSender, calling notSpam for each uid.
        final MailApiService mailApiService = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);
        rx.Observable<Void> obs =
                rxenvelopeDatasource.create(account.name)
                        .getMsgUidsByRowIds(new long[]{rowId})
                        .flatMap(msgUids -> {
                            List<rx.Observable<Void>> obss = new LinkedList<>();
                            for (long msgUid : msgUids) {
                                obss.add(mailApiService.notSpam(account.name, folderName, msgUid));
                            }
                            return rx.Observable.merge(obss);
                        });
        UnsubscribeAction.deletedObs(rowId, obs, activity);
    }

    private static boolean isMessageActivity(Activity activity) {
        return (activity instanceof MessageActivity);
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
    }

    /**
     * Only stores its arguments; no work starts until a menu item is clicked.
     */
    public SpamFolderActions(AppConf appConf, ServiceBuilder.Factory serviceBuilderFactory, RXEnvelopeDataSource.Factory rxenvelopeDatasource, Activity activity, Account account, String folderName, long rowId) {
        this.appConf = appConf;
        this.serviceBuilderFactory = serviceBuilderFactory;
        this.rxenvelopeDatasource = rxenvelopeDatasource;
        this.activity = activity;
        this.account = account;
        this.folderName = folderName;
        this.rowId = rowId;
    }

    public interface Factory {
        SpamFolderActions create(Activity activity, Account account, String folderName, long rowId);
    }
}
