/*
 * Static helpers for message notifications and message screens: they change local envelopes, queue
 * server operations in the op log and request syncs, and they cancel status-bar notifications
 * while pruning the stored list of pending row ids. Local work runs as RxJava chains subscribed on
 * the io scheduler, with results delivered on the main thread. The seen-push path goes like this:
 * getDeltaFolder fetches a folder delta from the server. clearSeenPush then cancels each
 * notification whose message uid the delta flags as seen, through cancelNotificationOnStatusBar,
 * which also drops that id from the pending list. Finally clearGroupPushIfAllPushCancel clears
 * everything once a single notification is left.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;

import org.apache.commons.lang3.ArrayUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MessageUtils {

    private static final String TAG = MessageUtils.class.getName();

    /**
     * All behaviour lives in the static methods; the constructor only performs component injection
     * on the new instance.
     */
    public MessageUtils(Context context) {
        MailAppApplication.getComponent(context).inject(this);
    }

    /**
     * Flag string looked for in each flag change of a FolderDelta by messageIsSeen.
     */
    public static final String SEEN_MESSAGE = "SEEN";

    /**
     * Resolves the row ids to envelope keys, then queues a delete in the op log and deletes the
     * local rows; concat keeps that order. Every item the concatenated stream emits triggers a
     * sync request for the trash folder, so one call can request several syncs. Failures are only
     * logged.
     */
    public static void moveToTrash(Context context, AppConf appConf, long[] msgRowids, Account account, RXEnvelopeDataSource rxenvelopeDatasource) {
        final RXOpLogDataSource rxopLogDataSource = new RXOpLogDataSource(new OpLogDataSource(context, account, appConf));
        rxenvelopeDatasource.getEnvelopeKeysByRowIds(msgRowids)
                .flatMap(keys -> Observable.concat(
                        rxopLogDataSource.deleteMessage(keys),
                        rxenvelopeDatasource.deleteByRowids(msgRowids)))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .forEach(
                        x -> {
                            MessageActivity.requestSyncToServer(account, "INBOX/trash", appConf.getContentAuthority(), context);
                        },
                        e -> Log.e(TAG, "Failed to delete envelopes by rowids", e)
                );
    }

    /**
     * Does nothing below Android M. Otherwise, when exactly one active notification remains,
     * cancelAll removes it.
     */
    public static void deleteSummeryNotification(NotificationManager notificationManager) {
        if (AndroidUtils.isPostM() && notificationManager.getActiveNotifications().length == 1) {
            notificationManager.cancelAll();
        }
    }

    /**
     * For the given rows this clears the unseen flag, sets the seen flag and queues a seen-flag
     * operation, in that order. map replaces every emitted item with the key list, so the
     * subscriber requests one sync per key for each item concat emits.
     */
    public static void markAsRead(long[] rowIds, Context context, Account account, AppConf appConf) {
        CompositeSubscription subscriptions = new CompositeSubscription();
        final RXEnvelopeDataSource rxenvelopeDatasource = new RXEnvelopeDataSource(new EnvelopeDataSource(context, account.name));
        final RXOpLogDataSource rxopLogDataSource = new RXOpLogDataSource(new OpLogDataSource(context, account, appConf));
        subscriptions.add(rxenvelopeDatasource.getEnvelopeKeysByRowIds(rowIds)
                .flatMap(keys -> Observable.concat(
                        rxenvelopeDatasource.removeFlag(rowIds, Envelope.FLAG_UNSEEN),
                        rxenvelopeDatasource.addFlag(rowIds, Envelope.FLAG_SEEN),
                        rxopLogDataSource.flagMessage(keys, Envelope.FLAG_SEEN, true)
                ).map(x -> keys))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        keys -> {
                            for (EnvelopeKey key : keys) {
                                MessageActivity.requestSyncToServer(key, account, appConf, context);
                            }
                        },
                        e -> Log.e(TAG, "markUnImportant: Failed to mark messages", e)));
    }

    /**
     * Returns true, meaning the notification is gone, below Android M or when nothing is active.
     * Otherwise it returns true only if no active notification has notifyId. Example: active ids 5
     * and 7 with notifyId 7 gives false.
     */
    public static Boolean isDeletedNotification(NotificationManager notificationManager, int notifyId) {
        if (!AndroidUtils.isPostM()) {
            return true;
        }
        if (notificationManager.getActiveNotifications().length <= 0) {
            return true;
        }
        return Arrays.stream(notificationManager.getActiveNotifications())
                .noneMatch(one -> one.getId() == notifyId);
    }

    /**
     * Reads the pending row ids into a mutable list and removes every entry equal to notifyId. The
     * two are compared as decimal strings, so row id 42 matches id 42. It then rewrites the stored
     * list with what is left. With notifyId -1 or an empty list, it just clears all pending ids.
     */
    public static void deleteNewRowId(Context context, int notifyId) {
        List<Long> pendingRowids = new LinkedList<>(Arrays.asList(ArrayUtils.toObject(MailAppApplication.getComponent(context).prefs().getPengingRowIds())));
        if (notifyId != -1 && !pendingRowids.isEmpty()) {
            for (Iterator<Long> iterator = pendingRowids.iterator(); iterator.hasNext(); ) {
                Long pendingRowId = iterator.next();
                if (String.valueOf(pendingRowId).equals(String.valueOf(notifyId))) {
                    iterator.remove();
                }
            }
            // Clearing first and then re-adding each survivor leaves the stored list equal to the
            // filtered list.
            MailAppApplication.getComponent(context).prefs().deletePendingRowids();
            for (Long pendingRowId : pendingRowids) {
                MailAppApplication.getComponent(context).prefs().putPengingRowid(pendingRowId);
            }
        } else {
            MailAppApplication.getComponent(context).prefs().deletePendingRowids();
        }
    }

    /**
     * True when any flag change in the delta concerns msguid and lists SEEN among its flags.
     * Streams need Android N.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean messageIsSeen(FolderDelta folderDelta, long msguid) {
        return Arrays.stream(folderDelta.getFlagChanges())
                .anyMatch(x -> Arrays.asList(x.flags).contains(SEEN_MESSAGE) && x.msguid == msguid);
    }

    /**
     * Reads the MESSAGE_UID long from each active notification's extras. A missing key yields
     * Bundle's default of 0. The notification is cancelled when the delta marks that uid as seen.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void clearSeenPush(FolderDelta folderDelta, NotificationManager notificationManager, Context paramsContext) {
        Arrays.stream(notificationManager.getActiveNotifications())
                .filter(x -> messageIsSeen(folderDelta, x.getNotification().extras.getLong("MESSAGE_UID")))
                .forEach(x -> cancelNotificationOnStatusBar(notificationManager, x.getId(), paramsContext));
    }

    /**
     * Cancels the notification and removes the same id from the pending row ids, so the two stay
     * in step.
     */
    public static void cancelNotificationOnStatusBar(NotificationManager notificationManager, int id, Context paramsContext) {
        notificationManager.cancel(id);
        MessageUtils.deleteNewRowId(paramsContext, id);
    }

    /**
     * When a single active notification remains, cancels all of them and resets the notification
     * counter.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void clearGroupPushIfAllPushCancel(NotificationManager notificationManager, Context paramsContext) {
        if (notificationManager.getActiveNotifications().length == 1) {
            notificationManager.cancelAll();
            new NotificationCounter(paramsContext).reset();
        }
    }

    /**
     * Builds the extras for a SYNC_FOLDER sync of one mailbox.
     */
    private static void syncForState(String mailbox, Context context, Account account, String contentAuthority) {
        final Bundle bundle = new Bundle();
        bundle.putInt("SYNC_KEY", MailSyncAdapter.SYNC_FOLDER);
        bundle.putString("FOLDER_KEY", mailbox);
        MailSyncAdapter.requestSync(account, contentAuthority, bundle, context);
    }

    /**
     * When the mailbox has no local envelopes or no stored state, a folder sync is requested
     * first. The state is then read again. qsync receives highestmodseq and uidvalidity, or -1 for
     * both when the state is still null.
     */
    public static Observable<FolderDelta> getDeltaFolder(Context context, Account account, String mailbox, ServiceBuilder.Factory serviceBuilderFactory, AppConf appConf) {
        final EnvelopeDataSource dataSource = new EnvelopeDataSource(context, account.name);
        if (dataSource.isEmpty(mailbox) || dataSource.getState(mailbox) == null) {
            syncForState(mailbox, context, account, appConf.getContentAuthority());
        }
        FolderState state = dataSource.getState(mailbox);
        MailApiService mailApiService = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);
        return mailApiService
                .qsync(account.name, mailbox, (state != null ? state.highestmodseq : -1L), (state != null ? state.uidvalidity : -1L))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * On Nougat and later, skips the bundle summary notification. For every other active
     * notification it fetches a delta for the mailbox in its PUSH_MAILBOX extra, defaulting to
     * INBOX, then cancels the seen ones and checks the summary. This makes one qsync per
     * notification, even when several share a mailbox.
     */
    public static void clearSeenPush(Context context, Account account, ServiceBuilder.Factory serviceBuilderFactory, AppConf appConf, NotificationManager notificationManager) {
        if (AndroidUtils.isPostNougat()) {
            Arrays.stream(notificationManager.getActiveNotifications())
                    .filter(one -> one.getId() != NotificationBroadcastReceiver.bundleNotificationId)
                    .forEach(one ->
                            getDeltaFolder(context, account,
                                    Optional.ofNullable(one.getNotification().extras.getString("PUSH_MAILBOX")).orElse("INBOX"), serviceBuilderFactory, appConf)
                                    .subscribe(
                                            folderDelta -> {
                                                MessageUtils.clearSeenPush(folderDelta, notificationManager, context);
                                                MessageUtils.clearGroupPushIfAllPushCancel(notificationManager, context);
                                            },
                                            ex -> Log.e(TAG, "Error while calling _qsync", ex)
                                    )
                    );
        }

    }
}
