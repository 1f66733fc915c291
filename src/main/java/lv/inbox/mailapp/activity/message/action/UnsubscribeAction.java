/*
 * Adds one menu item, labelled mark as spam, that first asks the server for unsubscribe data about
 * the message. If that data offers unsubscribing, a dialog lets the user open the unsubscribe URL
 * through an ACTION_VIEW intent or report spam instead. Otherwise spam is reported right away.
 * Reporting shows a full-screen loader, runs one reportSpam call per message uid and hands the
 * stream to deletedObs, which SpamFolderActions uses too. deletedObs finishes the activity on
 * success and shows errors as a toast. Subscriptions started from the menu are dropped in
 * onDestroy.
 */
package lv.inbox.mailapp.activity.message.action;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.Unsubscribe;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;

import retrofit2.HttpException;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class UnsubscribeAction implements MenuAction {

    private static String TAG = UnsubscribeAction.class.getSimpleName();

    private final AppConf appConf;
    private final ServiceBuilder.Factory serviceBuilderFactory;
    private final RXEnvelopeDataSource.Factory rxenvelopeDatasource;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private final Activity activity;
    private final Account account;
    private final String folderName;
    private final long rowId;
    /**
     * Created in the constructor from the activity, shown before a spam report and hidden once
     * that stream terminates.
     */
    private FullScreenLoadingProgress loader;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.add(
                Menu.NONE,
                Menu.NONE,
                106,
                R.string.mark_as_spam
        ).setOnMenuItemClickListener(x -> {
            // Kept so that onDestroy can unsubscribe a fetch that is still pending.
            subscriptions.add(unsubscribe(rowId));
            return true;
        });
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
    }

    public interface Factory {
        UnsubscribeAction create(Activity activity, Account account, String folderName, long rowId);
    }

    /**
     * Fetches on io and handles results on the main thread, because the result may open a dialog.
     * The subscriber runs once for each emitted Unsubscribe, so a row with several uids is handled
     * once per uid. Errors are only logged.
     */
    public Subscription unsubscribe(long rowId) {
        return fetchUnsubscribe(rowId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        unsubscribe -> {
                            if (unsubscribe.hasUnsubscribe()) {
                                new androidx.appcompat.app.AlertDialog.Builder(activity)
                                        .setMessage(R.string.would_you_like_to_unsubscribe)
                                        .setPositiveButton(R.string.unsubscribe, (dialog, which) -> {
                                            Log.d(TAG, "Unsubscribing by url: " + unsubscribe.effectiveUrl());
                                            // effectiveUrl is opened by whichever app handles
                                            // ACTION_VIEW for that URI.
                                            Intent unsubscribeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(unsubscribe.effectiveUrl()));
                                            activity.startActivity(unsubscribeIntent);
                                        })
                                        .setNegativeButton(R.string.report_spam, (dialog, which) -> {
                                            doReportSpam(rowId);
                                        }).show();
                            } else {
                                doReportSpam(rowId);
                            }
                        },
                        error -> Log.e(TAG, "Failed to fetch unsubscribes for message", error));
    }

    @NonNull
    private MailApiService getMailApiService() {
        return serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);
    }

    /**
     * Shows the loader and then builds one reportSpam call per uid, merged. doAfterTerminate hides
     * the loader whether the stream completes or fails.
     */
    private void doReportSpam(long rowId) {
        Timber.tag(TAG).d("ACCOUNT FOR SPAM REPORT: " + account);
        final MailApiService mailApiService = getMailApiService();
        rx.Observable<Void> obs =
                rxenvelopeDatasource.create(account.name)
                        .getMsgUidsByRowIds(new long[]{rowId})
                        .flatMap(msgUids -> {
                            List<rx.Observable<Void>> obss = new LinkedList<>();
                            for (long msgUid : msgUids) {
                                obss.add((mailApiService.reportSpam(account.name, folderName, msgUid)));
                            }
                            return rx.Observable.merge(obss);
                        });
        loader.show();
        deletedObs(rowId, obs.doAfterTerminate(loader::hide), activity);
    }

    /**
     * Subscribes on io and delivers on the main thread. Each emitted item only logs the row id;
     * completion finishes the activity. Every error is logged and shown as a long toast with its
     * message. An HTTP 507 error also opens a limit dialog whose OK button dismisses it and
     * finishes the activity. Other errors leave the activity open.
     */
    public static void deletedObs(long rowId, rx.Observable<Void> obs, Activity activity) {
        obs.subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .forEach(
                        x -> Timber.tag(TAG).d("Hidden: " + rowId),
                        e -> {
                            if (e instanceof HttpException) {
                                HttpException httpException = ((HttpException) e);
                                // 507 is the only status code that gets a dialog; all other
                                // failures get only the log entry and toast below.
                                if (httpException.code() == 507) {
                                    new androidx.appcompat.app.AlertDialog.Builder(activity)
                                            .setMessage(R.string.spam_filter_limit_riched)
                                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                                dialog.dismiss();
                                                activity.finish();
                                            }).show();
                                }
                            }
                            Log.e(TAG, "Error executing filter", e);
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                        },
                        activity::finish
                );
    }

    /**
     * Makes one unsubscribe request per uid of the row. Each failure is replaced with
     * Unsubscribe(null), so one failing uid neither ends the merged stream nor reaches the error
     * handler. An empty uid list emits nothing, so neither a dialog nor a report follows.
     */
    private Observable<Unsubscribe> fetchUnsubscribe(long rowId) {
        final MailApiService mailApiService = getMailApiService();
        return rxenvelopeDatasource.create(account.name)
                        .getMsgUidsByRowIds(new long[]{rowId})
                        .flatMap(msgUids -> {
                            List<rx.Observable<Unsubscribe>> obss = new LinkedList<>();
                            for (long msgUid : msgUids) {
                                obss.add(
                                        mailApiService.unsubscribe(account.name, folderName, msgUid)
                                                .onErrorReturn((e) -> new Unsubscribe(null)));
                            }
                            return rx.Observable.merge(obss);
                        });
    }

    /**
     * The loader is built here from the activity, so it exists before any menu click can show it.
     */
    public UnsubscribeAction(AppConf appConf, ServiceBuilder.Factory serviceBuilderFactory, RXEnvelopeDataSource.Factory rxenvelopeDatasource, Activity activity, Account account, String folderName, long rowId) {
        this.appConf = appConf;
        this.serviceBuilderFactory = serviceBuilderFactory;
        this.rxenvelopeDatasource = rxenvelopeDatasource;
        this.activity = activity;
        this.account = account;
        this.folderName = folderName;
        this.rowId = rowId;
        this.loader = new FullScreenLoadingProgress(activity);
    }
}
