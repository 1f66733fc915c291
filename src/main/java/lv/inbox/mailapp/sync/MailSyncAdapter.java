/*
 * Each pass builds a MailApiService that carries the account's bearer token, pushes local work
 * before it reads anything, and stores the results through EnvelopeDataSource or FolderSync. Every
 * network call is made blocking with toBlocking().single(), so the whole pass runs on the sync
 * thread. An exception anywhere in the pass skips the remaining steps, is counted as an I/O error
 * and becomes the message of the closing broadcast. A send failure for a single outbox item is
 * caught inside the outbox loop instead.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.model.AttachmentRefAdapter;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.sync.MailSyncWorker;
import okio.Okio;
import timber.log.Timber;

/**
 * The mail sync of one account: it first replays the op log to the server and sends the due
 * outbox messages, then does the kind of sync named by SYNC_KEY, and broadcasts SYNC_STATE
 * (category: the package name) when it starts and ends.
 */
public class MailSyncAdapter extends AbstractThreadedSyncAdapter {
    /** Fragment argument key of the Account; broadcast extra of the account name. */
    public static final String SYNC_ACCOUNT = "SYNC_ACCOUNT";
    /**
     * Broadcast extra with the status text: "Syncing <folder>" at the start, then "Synced
     * <folder>" or the exception message (which may be null) at the end.
     */
    public static final String SYNC_MESSAGE = "SYNC_MESSAGE";
    /**
     * Broadcast extra that is true in the start broadcast and false in the end broadcast.
     */
    public static final String SYNC_IS_SYNCING = "SYNC_IS_SYNCING";
    public static final String SYNC_STATE = "SYNC_STATE";
    /**
     * Extra that selects the sync kind. A missing value means SYNC_FOLDER_LIST, and any value that
     * no case matches also falls into the folder-list sync.
     */
    public static final String SYNC_KEY = "SYNC_KEY";
    /**
     * Folder extra; a missing or null value reads as "INBOX", so a folder-list sync also reports
     * "Syncing INBOX".
     */
    public static final String FOLDER_KEY = "FOLDER_KEY";
    /**
     * Search text, read only for SYNC_SEARCH.
     */
    public static final String QUERY_KEY = "QUERY_KEY";
    /** Milliseconds to wait before the sync runs (WorkManager's initial delay). */
    public static final String DELAY_KEY = "DELAY_KEY";
    /**
     * The sync kinds are compared for equality in the switch, not combined as bit flags.
     */
    public static final int SYNC_FOLDER_LIST = 1;
    public static final int SYNC_LOAD_MORE = 2;
    public static final int SYNC_SEARCH = 4;
    public static final int SYNC_FOLDER = 512;
    /**
     * Number of envelopes fetched by one load-more request.
     */
    private static final int PAGE = 20;
    private static final Timber.Tree log = Timber.tag("MailSyncAdapter");

    @Inject
    public AppConf appConf;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject
    public FolderSync folderSync;

    public MailSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        // Injection runs in the constructor, so the fields are set before any onPerformSync.
        MailAppApplication.getComponent(context).inject(this);
    }

    /** Runs the sync in the background through WorkManager. */
    public static void requestSync(Account account, String authority, Bundle extras, Context context) {
        MailSyncWorker.requestSync(context, extras, account);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Without an account or extras the pass does nothing, not even a broadcast.
        if (account == null || extras == null) {
            return;
        }
        int kind = extras.getInt(SYNC_KEY, SYNC_FOLDER_LIST);
        String folder = extras.getString(FOLDER_KEY, "INBOX");
        broadcast(account, "Syncing " + folder, true);
        String result = "Synced " + folder;
        try {
            MailApiService api = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);
            // The op log is replayed first, so locally recorded changes reach the server before
            // the pull reads its state.
            new OpLogDataSource(getContext(), account, appConf).replay(api);
            sendOutbox(account, api);
            EnvelopeDataSource envelopes = new EnvelopeDataSource(getContext(), account.name);
            switch (kind) {
                case SYNC_FOLDER:
                    // A folder with no stored state sends -1 for both values, e.g. qsync(name,
                    // "INBOX", -1, -1), and gets a fresh start.
                    FolderState state = envelopes.getState(folder);
                    envelopes.apply(folder, api.qsync(account.name, folder, state == null ? -1 : state.highestmodseq,
                            state == null ? -1 : state.uidvalidity).toBlocking().single());
                    break;
                case SYNC_LOAD_MORE:
                    // Fetches the PAGE envelopes older than the oldest uid stored for the folder,
                    // so repeated requests walk further back.
                    envelopes.insert(folder, api.envelopes(account.name, folder, envelopes.oldestUid(folder), PAGE).toBlocking().single());
                    break;
                case SYNC_SEARCH:
                    // Search results are inserted with the extra true argument, unlike load-more
                    // pages.
                    envelopes.insert(folder, api.search(account.name, folder, extras.getString(QUERY_KEY)).toBlocking().single(), true);
                    break;
                default:
                    // Handles SYNC_FOLDER_LIST and any unknown kind.
                    folderSync.store(account, api.folders(account.name).toBlocking().single());
            }
        } catch (Exception e) {
            log.w(e, "Sync of %s failed", folder);
            // The sync framework reads a nonzero I/O exception count as a soft error.
            syncResult.stats.numIoExceptions++;
            result = e.getMessage();
        }
        broadcast(account, result, false);
    }

    private void broadcast(Account account, String message, boolean syncing) {
        // The broadcast is limited to this app's package and carries the package name as its
        // category, so receivers must match both.
        getContext().sendBroadcast(new Intent(SYNC_STATE)
                .addCategory(getContext().getPackageName())
                .setPackage(getContext().getPackageName())
                .putExtra(SYNC_ACCOUNT, account.name)
                .putExtra(SYNC_MESSAGE, message)
                .putExtra(SYNC_IS_SYNCING, syncing));
    }

    /**
     * Sends the account's queued messages whose time has come (action 5 saves a draft instead);
     * one with attachments waits while only mobile data is there if it may go over Wi-Fi only. A
     * failure marks the item failed with the error.
     */
    private void sendOutbox(Account account, MailApiService api) {
        OutboxDataSource outbox = new OutboxDataSource(getContext());
        // Only items that are due at this moment are picked; later ones wait for a later pass.
        for (OutboxItem item : outbox.due(account.name, System.currentTimeMillis())) {
            MessageQueueingTask.MessageData m = item.getPayload();
            if (item.hasAttachment() && m.allowOnDataNetwork == Prefs.ATTACHMENT_DATA_NETWORK_WIFI && AndroidUtils.isMobileData(getContext())) {
                // A skipped item keeps its queued state and is not marked failed, so a later pass
                // can send it.
                continue;
            }
            try {
                api.send(account.name, message(account, m, item.getAction())).toBlocking().single();
                // The item is deleted only after the server accepts it, so a failure keeps it in
                // the outbox as STATUS_FAILED.
                outbox.delete(item.getId());
            } catch (Exception e) {
                log.w(e, "Sending outbox item %d failed", item.getId());
                outbox.setStatus(item, OutboxItem.STATUS_FAILED, e.getMessage());
            }
        }
        // Runs after the loop even when no item was sent.
        folderSync.outbox(account.name);
    }

    /** The send request: addresses, subject, HTML, the referenced message and the attachments (files inline as base64). */
    private Map<String, Object> message(Account account, MessageQueueingTask.MessageData m, int action) throws IOException {
        Map<String, Object> body = new HashMap<>();
        // The sender is the first explicit from address; otherwise it is the account address with
        // the personal name.
        body.put("from", m.from != null && m.from.length > 0 ? m.from[0] : new InternetAddress(account.name, m.personalFrom));
        body.put("to", m.to);
        body.put("cc", m.cc);
        body.put("bcc", m.bcc);
        body.put("subject", m.subject);
        body.put("html", m.htmlBody);
        body.put("action", String.valueOf(action));
        // The action is always sent as text, and draft is true only for ACTION_SAVE_DRAFT.
        body.put("draft", action == ComposeFragment.ACTION_SAVE_DRAFT);
        if (m.refFolder != null) {
            body.put("refFolder", m.refFolder);
            // refUid is sent only together with refFolder.
            body.put("refUid", String.valueOf(m.refMsgUid));
        }
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (ComposeAttachment a : m.attachments) {
            Map<String, Object> att = new HashMap<>();
            if (a.isRef()) {
                AttachmentRefAdapter ref = (AttachmentRefAdapter) a;
                att.put("refFolder", ref.folder);
                att.put("refUid", ref.msguid);
                // The server part comes from the query of the attachment's href; an href ending
                // "?part=2" gives "2", and an href without it gives null.
                att.put("refPart", Uri.parse(ref.attachment.href).getQueryParameter("part"));
            } else {
                try (InputStream in = getContext().getContentResolver().openInputStream(a.getUri())) {
                    // The whole file is read into memory and encoded without line breaks. An
                    // IOException leaves message() and marks the outbox item failed.
                    att.put("data", Base64.encodeToString(Okio.buffer(Okio.source(in)).readByteArray(), Base64.NO_WRAP));
                }
                att.put("name", a.getName());
                att.put("mime", a.getMime());
            }
            attachments.add(att);
        }
        body.put("attachments", attachments);
        return body;
    }
}
