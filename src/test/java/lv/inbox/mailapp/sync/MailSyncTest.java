/*
 * Robolectric tests of mail sync against an in-process TestServer, each starting from a fresh
 * server with ann signed in and comparing her local envelope store and oplog with the server's
 * message store. The syncs are run through MailSyncAdapter directly or through
 * MailSyncWorker.requestSync. The tests cover a folder sync filling the store and its state,
 * load-more paging, flag and move operations replayed from the oplog, a failing server keeping its
 * oplog entry, and an expired access token being renewed. tearDown stops the server started in
 * setUp.
 */
package lv.inbox.mailapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;

import lv.inbox.mailapp.TestServer;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.sync.MailSyncWorker;

@RunWith(RobolectricTestRunner.class)
public class MailSyncTest {
    private TestServer host;
    private Account ann;
    private EnvelopeDataSource envelopes;

    @Before
    public void setUp() throws Exception {
        host = new TestServer();
        ann = host.signIn("ann@mail.example", "ann-secret");
        // Scoped to ann's account name, so every count below sees only her envelopes.
        envelopes = new EnvelopeDataSource(host.app, ann.name);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Runs the adapter synchronously on the test thread with the given sync kind and folder, with
     * no ContentProviderClient and a fresh SyncResult that is not inspected.
     */
    private void sync(int kind, String folder) {
        Bundle extras = new Bundle();
        extras.putInt(MailSyncAdapter.SYNC_KEY, kind);
        extras.putString(MailSyncAdapter.FOLDER_KEY, folder);
        new MailSyncAdapter(host.app, true, false).onPerformSync(ann, extras, "la.inbox.provider", null, new SyncResult());
    }

    /**
     * Flag 0 with no query serves as the whole folder's count; the unread check relies on it being
     * larger than the FLAG_UNSEEN count.
     */
    private int count(String folder) {
        try (Cursor c = envelopes.getCursorForEnvelopesByFolderFlagAndQuery(folder, 0, null)) {
            return c.getCount();
        }
    }

    /**
     * Reads the oplog table through the content resolver rather than a data source; a count of 0
     * means every queued operation reached the server.
     */
    private int oplogEntries() {
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://la.inbox.provider/oplog"), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void requestedFolderSyncFillsTheStoreAndItsState() {
        Bundle extras = new Bundle();
        extras.putInt(MailSyncAdapter.SYNC_KEY, MailSyncAdapter.SYNC_FOLDER);
        extras.putString(MailSyncAdapter.FOLDER_KEY, "INBOX");
        // The sync goes through the worker here, and the assertions right after it expect its
        // writes to be in place once requestSync returns.
        MailSyncWorker.requestSync(host.app, extras, ann);

        assertEquals(host.server.store.messages(ann.name, "INBOX").size(), count("INBOX"));
        // A positive uidvalidity shows that the folder's sync state was stored along with the
        // envelopes.
        assertTrue(envelopes.getState("INBOX").uidvalidity > 0);
        try (Cursor unread = envelopes.getCursorForEnvelopesByFolderFlagAndQuery("INBOX", Envelope.FLAG_UNSEEN, null)) {
            // Strictly between 0 and the total, so the server's inbox must hold both seen and
            // unseen messages and the unseen flag must be carried over.
            assertTrue(unread.getCount() > 0 && unread.getCount() < count("INBOX"));
        }
    }

    @Test
    public void loadMoreAddsOlderEnvelopes() {
        // Delivering 25 copies of the first message makes the inbox larger than the first folder
        // sync fetches, leaving older envelopes for load more.
        Map<String, Object> message = host.server.store.messages(ann.name, "INBOX").get(0);
        for (int i = 0; i < 25; i++) {
            host.server.store.deliver(ann.name, "INBOX", message);
        }
        sync(MailSyncAdapter.SYNC_FOLDER, "INBOX");
        int first = count("INBOX");
        // a server search finds the second oldest: load more goes on from the paging's oldest, not from it
        new MailSyncRequester().requestSearchOnServer("Lunch", null, ann, "INBOX", host.app, host.appConf.getContentAuthority());
        // The search adds exactly one envelope that the first sync did not fetch.
        assertEquals(first + 1, count("INBOX"));
        sync(MailSyncAdapter.SYNC_LOAD_MORE, "INBOX");
        assertTrue(count("INBOX") > first);
        // After load more, the local inbox holds every server message, the 25 copies included.
        assertEquals(host.server.store.messages(ann.name, "INBOX").size(), count("INBOX"));
    }

    @Test
    public void flagAndMoveInTheOpLogReachTheServerOnTheNextSync() {
        sync(MailSyncAdapter.SYNC_FOLDER, "INBOX");
        // The first two rows' local _id values, turned into server keys below: one to flag and one
        // to move.
        long[] rows = new long[2];
        try (Cursor c = envelopes.getCursorForEnvelopesByFolderFlagAndQuery("INBOX", 0, null)) {
            c.moveToPosition(0);
            rows[0] = c.getLong(c.getColumnIndexOrThrow("_id"));
            c.moveToPosition(1);
            rows[1] = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        EnvelopeKey flagged = envelopes.getEnvelopeKeys(new long[]{rows[0]})[0];
        long moved = envelopes.getEnvelopeKeys(new long[]{rows[1]})[0].msguid;
        RXEnvelopeDataSource local = new RXEnvelopeDataSource(envelopes);
        RXOpLogDataSource log = new RXOpLogDataSource(new OpLogDataSource(host.app, ann, host.appConf));
        // toBlocking().single() waits for each Rx write, so both oplog entries exist before the
        // sync starts.
        log.flagMessage(new EnvelopeKey[]{flagged}, Envelope.FLAG_IMPORTANT, true).toBlocking().single();
        log.moveMessage("INBOX", "Projects", new long[]{moved}).toBlocking().single();
        // Removing the moved envelope locally lets the local inbox match the server's once the
        // move is applied.
        local.deleteByMsgUids("INBOX", new long[]{moved}).toBlocking().single();
        // The Projects size before the sync, so the move must add exactly one message.
        int projects = host.server.store.messages(ann.name, "Projects").size();

        sync(MailSyncAdapter.SYNC_FOLDER, "INBOX");

        // Both the flag and the move entries were consumed by the sync.
        assertEquals(0, oplogEntries());
        for (Map<String, Object> m : host.server.store.messages(ann.name, "INBOX")) {
            assertNotEquals(moved, ((Number) m.get("uid")).longValue());
            if (((Number) m.get("uid")).longValue() == flagged.msguid) {
                // FLAG_IMPORTANT reaches the server as the FLAGGED flag.
                assertTrue(((Set<?>) m.get("flags")).contains("FLAGGED"));
            }
        }
        assertEquals(projects + 1, host.server.store.messages(ann.name, "Projects").size());
        assertEquals(host.server.store.messages(ann.name, "INBOX").size(), count("INBOX"));
    }

    @Test
    public void aFailingServerLeavesTheOpLogEntry() {
        sync(MailSyncAdapter.SYNC_FOLDER, "INBOX");
        // Queues one oplog entry; the failing sync must leave it in place.
        new OpLogDataSource(host.app, ann, host.appConf).purgeAll("INBOX/trash");
        host.server.store.setFailing(true);
        sync(MailSyncAdapter.SYNC_FOLDER, "INBOX");
        assertEquals(1, oplogEntries());
        host.server.store.setFailing(false);
        // With the store working again, the same entry is sent and removed.
        sync(MailSyncAdapter.SYNC_FOLDER, "INBOX");
        assertEquals(0, oplogEntries());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallRetried() {
        AccountManager am = AccountManager.get(host.app);
        // The access token is kept as the auth token and the refresh token as the account's
        // password; both must change after the sync.
        String token = am.peekAuthToken(ann, host.appConf.getAccountType());
        String refreshToken = am.getPassword(ann);
        host.server.store.expireAccessTokens();

        // The folder-list sync meets the expired token, renews it and retries; a non-empty folder
        // list shows the retry succeeded.
        sync(MailSyncAdapter.SYNC_FOLDER_LIST, null);

        assertFalse(new FolderSync(host.app, host.appConf).folders(ann.name).isEmpty());
        assertNotEquals(token, am.peekAuthToken(ann, host.appConf.getAccountType()));
        assertNotEquals(refreshToken, am.getPassword(ann));
    }
}
