/*
 * Tests the compose screen against the local mail server, from the form to the result on the
 * server. Each test gets a fresh TestServer with Ann signed in through its OAuth endpoints. It
 * builds ComposeActivity from an intent naming Ann as the active user and waits until her
 * signature fills the editor. The tests then act through views, menu items, dialogs and permission
 * answers, and check the server's store, the outbox table, toasts and WorkManager. message fetches
 * a real message through the app's own REST service, so reply, forward and draft tests start from
 * server data.
 */
package lv.inbox.mailapp.activity.compose;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lv.inbox.mailapp.Ui.*;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.dmstocking.optional.java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import androidx.appcompat.widget.ActionMenuView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import jp.wasabeef.richeditor.RichEditor;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.TestServer;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.model.Contact;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.sync.MailSyncWorker;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class ComposeTest {
    private TestServer host;
    private Account ann;
    /**
     * Kept so a test can recreate the activity the way a configuration change does.
     */
    private ActivityController<ComposeActivity> controller;
    private ComposeActivity compose;

    @Before
    public void setUp() throws Exception {
        host = new TestServer();
        // Puts Ann in AccountManager with tokens the server issued, so compose finds a signed-in
        // account without going through the sign-in screen.
        ann = host.signIn("ann@mail.example", "ann-secret");
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private void start(Intent intent) {
        // setClass replaces any component the intent had, so tests can pass bare or action-only
        // intents; every start is for Ann.
        controller = Robolectric.buildActivity(ComposeActivity.class, intent.setClass(host.app, ComposeActivity.class)
                .putExtra(Prefs.ACTIVE_USER, ann.name)).setup();
        compose = controller.get();
        // html() can be null before the editor has content; once the default identity's signature
        // appears, the identities have loaded and the form is ready.
        waitFor(() -> html() != null && html().contains("-- Ann"));
    }

    private ContactsCompletionView field(int id) {
        return compose.findViewById(id);
    }

    /** The address of the field's first recipient token. */
    private String first(int id) {
        // Throws if the field holds no token yet, so callers first wait for a non-empty list.
        return field(id).getObjects().get(0).getEmail();
    }

    private String subject() {
        return ((TextView) compose.findViewById(R.id.compose_input_subject)).getText().toString();
    }

    private android.widget.ExpandableListAdapter attachments() {
        return ((ExpandableListView) compose.findViewById(R.id.compose_attachments_list)).getExpandableListAdapter();
    }

    private String html() {
        return ((RichEditor) compose.findViewById(R.id.compose_input_message)).getHtml();
    }

    /** The user types the recipient into To, then moves on to the subject. */
    private void write(String to, String subject) {
        // Focus goes to To before typing and to the subject after, as a user's would, so the
        // form's focus handling runs as it does on a device.
        field(R.id.compose_input_to).requestFocus();
        field(R.id.compose_input_to).setText(to);
        EditText subjectField = compose.findViewById(R.id.compose_input_subject);
        subjectField.requestFocus();
        subjectField.setText(subject);
    }

    private Message message(String folder, long uid) {
        OkHttpClient http = new OkHttpClient();
        // Uses the app's own Retrofit service with Ann's stored tokens, so compose receives a
        // Message shaped exactly like a fetched one; toBlocking().single() blocks until the single
        // response arrives.
        return new ServiceBuilder(http, new AuthenticationHelper(AccountManager.get(host.app), host.appConf, new Prefs(host.app), http),
                host.appConf.getMapiEndpoint(), Optional.of(ann)).build(MailApiService.class)
                .message(ann.name, folder, uid, "html", false, false, 0).toBlocking().single();
    }

    private List<OutboxItem> outbox() {
        return new OutboxDataSource(host.app).items(ann.name);
    }

    @Test
    public void aMessageIsQueuedThenSentByTheSync() {
        start(new Intent());
        write("bob@mail.example", "Hello Bob");
        shadowOf(compose).clickMenuItem(R.id.compose_send);
        waitFor(() -> compose.isFinishing());
        assertEquals(compose.getString(R.string.message_has_been_added_to_outbox), ShadowToast.getTextOfLatestToast());
        // These hold right after the screen closes because TestServer's synchronous WorkManager
        // has already run the sync: the message was delivered to Bob, copied to Ann's sent folder
        // and removed from the outbox.
        assertTrue(host.subjects("bob@mail.example", "INBOX").contains("Hello Bob"));
        assertTrue(host.subjects(ann.name, "INBOX/sent").contains("Hello Bob"));
        assertTrue(outbox().isEmpty());
    }

    @Test
    public void theSecondIdentitysSignatureReplacesTheFirst() {
        start(new Intent());
        Spinner alias = compose.findViewById(R.id.alias_selector);
        // Position 1 is Ann's second identity.
        alias.setSelection(1);
        waitFor(() -> html().contains("Regards, Ann"));
        assertFalse(html().contains("-- Ann"));
        // turned, the screen lists each identity once
        compose = controller.recreate().get();
        Spinner turned = compose.findViewById(R.id.alias_selector);
        waitFor(() -> turned.getAdapter() != null);
        assertEquals(2, turned.getAdapter().getCount());
        compose.onBackPressed();
        assertFalse(compose.isFinishing()); // asks to discard or save first
    }

    @Test
    public void anIdentityWithoutSignatureAddsNothing() throws Exception {
        Account bob = host.signIn("bob@mail.example", "bob-secret");
        compose = Robolectric.buildActivity(ComposeActivity.class, new Intent(host.app, ComposeActivity.class)
                .putExtra(Prefs.ACTIVE_USER, bob.name)).setup().get();
        // Without a signature there is no event to wait for, so the test lets 2000 ms pass while
        // waitFor keeps the looper running, then checks that the editor holds only a line break.
        long answered = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals("<br />", html());
    }

    @Test
    public void replyQuotesTheOriginalAndAddressesItsSender() {
        // Message uid 2 in Ann's INBOX is fetched from the server and passed in as the message
        // being replied to.
        start(new Intent().putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_REPLY).putExtra(ComposeFragment.MESSAGE, message("INBOX", 2)));
        waitFor(() -> !field(R.id.compose_input_to).getObjects().isEmpty());
        assertEquals("bob@mail.example", first(R.id.compose_input_to));
        assertEquals("RE: Lunch on Friday?", subject());
        assertTrue(html().contains("<blockquote>Hi Ann, lunch on Friday at noon?</blockquote>"));
    }

    @Test
    public void forwardCarriesTheOriginalAttachment() {
        // Uid 4 in Ann's INBOX carries the notes.txt attachment that the forward must keep.
        start(new Intent().putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_FORWARD).putExtra(ComposeFragment.MESSAGE, message("INBOX", 4)));
        field(R.id.compose_input_to).setText("bob@mail.example");
        shadowOf(compose).clickMenuItem(R.id.compose_send);
        // Waits on the server's store rather than the screen, since the send runs as background
        // work.
        waitFor(() -> host.subjects("bob@mail.example", "INBOX").contains("FWD: Meeting notes"));
        // get(2) is the third message in Bob's INBOX, oldest first, which the test expects to be
        // the forward; attachments are compared by file name.
        assertEquals(List.of("notes.txt"), host.server.store.messages("bob@mail.example", "INBOX").get(2).get("attachments"));
    }

    @Test
    public void aShareAttachesItsFilesButNotTheAppsOwn() throws Exception {
        ArrayList<Uri> files = new ArrayList<>();
        // Two files sit outside the app and one inside its own files directory; createTempFile
        // already creates its files, so createNewFile matters only for own.txt.
        for (File f : new File[]{File.createTempFile("one", ".txt"), File.createTempFile("two", ".txt"), new File(host.app.getFilesDir(), "own.txt")}) {
            f.createNewFile();
            files.add(Uri.fromFile(f));
        }
        start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        // Answers compose's permission request the way tapping Allow would.
        allow(compose);
        waitFor(() -> attachments().getGroupCount() == 1);
        // One group with two children: the two temporary files, with own.txt left out.
        assertEquals(2, attachments().getChildrenCount(0));
    }

    @Test
    public void aMailtoFillsTheForm() {
        // The cc parameter holds two addresses, and the body is the URL-encoded text "1 < 2".
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:bob@mail.example?cc=dan@team.example,carol@shop.example&subject=Plans&body=1%20%3C%202")));
        waitFor(() -> !field(R.id.compose_input_to).getObjects().isEmpty() && !field(R.id.compose_input_cc).getObjects().isEmpty());
        assertEquals("bob@mail.example", first(R.id.compose_input_to));
        assertEquals(List.of("dan@team.example", "carol@shop.example"), field(R.id.compose_input_cc).getObjects().stream().map(Contact::getEmail).toList());
        assertEquals("Plans", subject());
        // The "<" arrives escaped, so the body was inserted as text rather than as markup.
        assertTrue(html().startsWith("1 &lt; 2"));
    }

    @Test
    public void invalidOrNoRecipientsAndOversizedAttachmentsAreRefused() throws Exception {
        File big = File.createTempFile("big", ".bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength makes the file 26 × 1024 × 1024 = 27,262,976 bytes without writing them, a
            // size the test expects to be refused.
            f.setLength(26L * 1024 * 1024);
        }
        shadowOf((Application) host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(big)));
        // A malformed address and an empty To field both get the same invalid-address toast.
        for (String to : new String[]{"not-an-address", ""}) {
            write(to, "Nothing");
            shadowOf(compose).clickMenuItem(R.id.compose_send);
            assertEquals(compose.getString(R.string.address_is_invalid), ShadowToast.getTextOfLatestToast());
        }
        write("bob@mail.example", "Too big");
        // The attachment is added on a later looper turn, so the send waits for its group to
        // appear.
        waitFor(() -> attachments().getGroupCount() == 1);
        shadowOf(compose).clickMenuItem(R.id.compose_send);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(compose.getString(R.string.message_size_limit)));
        // on mobile data with attachments on Wi-Fi only, the user is asked first, then refused the same way
        new Prefs(host.app).setAttachmentDataNewtork(Prefs.ATTACHMENT_DATA_NETWORK_WIFI);
        // The second refusal shows the same text as the first, so only a growing count tells them
        // apart.
        int shown = ShadowToast.shownToastCount();
        shadowOf(compose).clickMenuItem(R.id.compose_send);
        // Declines the network question; the size check still runs and shows exactly one more
        // toast.
        click(BUTTON_NEGATIVE);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(compose.getString(R.string.message_size_limit)));
        assertTrue(outbox().isEmpty());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void aDelayedMessageIsNotSentBeforeItsTime() throws Exception {
        start(new Intent());
        write("bob@mail.example", "Later");
        shadowOf(compose).clickMenuItem(R.id.compose_send_later);
        waitFor(() -> dialog() != null);
        ((DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(2099, 0, 1);
        click(BUTTON_POSITIVE);
        waitFor(() -> compose.isFinishing());
        assertEquals(1, outbox().size());
        assertTrue(outbox().get(0).getSendOn().after(new Date()));
        assertFalse(host.subjects("bob@mail.example", "INBOX").contains("Later"));
        // the sync that sends it waits for the send time
        WorkInfo sync = WorkManager.getInstance(host.app).getWorkInfosByTag(MailSyncWorker.class.getName()).get().stream()
                .filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
        // The next scheduled run may differ from the stored send time by up to 60,000 ms, one
        // minute.
        assertEquals(outbox().get(0).getSendOn().getTime(), sync.getNextScheduleTimeMillis(), 60_000);
    }

    @Test
    public void aFailedSendShowsInTheOutboxAndFlushSendsIt() {
        start(new Intent());
        write("bob@mail.example", "Retry me");
        RichEditor body = compose.findViewById(R.id.compose_input_message);
        // The new text is put in front of what the editor holds, so the signature stays after it.
        body.setHtml("<p>Sorry, we were 20 minutes late.</p>" + html());
        // From here the server's store makes send requests fail, as the HTTP 500 text below shows.
        host.server.store.setFailing(true);
        shadowOf(compose).clickMenuItem(R.id.compose_send);
        waitFor(() -> compose.isFinishing());
        OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class, new Intent().putExtra(Prefs.ACTIVE_USER, ann.name)).setup().get();
        ListView list = find(outbox.getWindow().getDecorView(), ListView.class);
        waitFor(() -> list.getCount() == 1);
        assertEquals(OutboxItem.STATUS_FAILED, outbox().get(0).getStatus());
        assertEquals(List.of("HTTP 500 Internal Server Error (1)"), texts(list, android.R.id.text2));
        // reopened, it shows the message as written and can be flushed or deleted, not sent as a second copy
        list.performItemClick(null, 0, 0);
        // Tapping the row only records an intent; this line builds the compose screen it names.
        ComposeActivity reopened = Robolectric.buildActivity(ComposeActivity.class, shadowOf(outbox).getNextStartedActivity()).setup().get();
        assertTrue(((RichEditor) reopened.findViewById(R.id.compose_input_message)).getHtml().startsWith("<p>Sorry, we were 20 minutes late.</p>"));
        Menu menu = find(reopened.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        assertNull(menu.findItem(R.id.compose_send));
        assertNotNull(menu.findItem(R.id.flush_queue));
        host.server.store.setFailing(false);
        // Flush is clicked on the outbox screen's menu after the server recovers; the list empties
        // once the item is delivered.
        shadowOf(outbox).clickMenuItem(R.id.flush_queue);
        waitFor(() -> list.getCount() == 0);
        assertTrue(host.subjects("bob@mail.example", "INBOX").contains("Retry me"));
    }

    @Test
    public void backThenSaveStoresADraftOnTheServer() {
        start(new Intent());
        ((Spinner) compose.findViewById(R.id.alias_selector)).setSelection(1);
        waitFor(() -> html().contains("Regards, Ann"));
        write("bob@mail.example", "Unfinished");
        compose.onBackPressed();
        // Back asks whether to discard or save; the positive button saves the message to the
        // server's draft folder.
        click(BUTTON_POSITIVE);
        waitFor(() -> compose.isFinishing());
        assertTrue(host.subjects(ann.name, "INBOX/draft").contains("Unfinished"));
        assertEquals(compose.getString(R.string.message_has_been_saved_to_draft), ShadowToast.getTextOfLatestToast());
        // continued from the drafts list, it keeps the identity it was written from
        Envelope draft = new Envelope();
        draft.folder = "INBOX/draft";
        // The uid is looked up by subject in Ann's draft folder; store values are plain Objects,
        // hence the cast.
        draft.msguid = (long) host.server.store.messages(ann.name, "INBOX/draft").stream().filter(m -> m.get("subject").equals("Unfinished")).findFirst().get().get("uid");
        compose = Robolectric.buildActivity(ComposeActivity.class, new Intent(host.app, ComposeActivity.class).putExtra(Prefs.ACTIVE_USER, ann.name)
                .putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_CONTINUE_FROM_DRAFT).putExtra(ComposeFragment.ENVELOPE, draft)
                .putExtra(ComposeFragment.MESSAGE, message(draft.folder, draft.msguid))).setup().get();
        Spinner continued = compose.findViewById(R.id.alias_selector);
        waitFor(() -> continued.getAdapter() != null && html().contains("Regards, Ann"));
        // Position 1 is the second identity, restored from the draft rather than set back to the
        // first.
        assertEquals(1, continued.getSelectedItemPosition());
    }
}
