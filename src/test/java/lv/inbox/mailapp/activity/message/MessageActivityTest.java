/*
 * Robolectric tests for MessageActivity, each reaching a message as a user would, by opening
 * MainActivity, tapping a folder and then a message row. open() shares one MainActivity across
 * calls within a test, so a second open replaces the field message with a new activity. Checks
 * cover the header and body, the menu actions and the attachment downloads. Results are checked in
 * the views, the started intents, the dialogs and the TestServer's store.
 */
package lv.inbox.mailapp.activity.message;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lv.inbox.mailapp.Ui.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.content.Intent;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.TestServer;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.rest.model.Message;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class MessageActivityTest {
    /**
     * Built anew for each test and stopped in tearDown.
     */
    private TestServer host;
    /**
     * The signed-in account; its name keys every store call.
     */
    private Account ann;
    /**
     * Built on the first open() and kept, so later opens in a test tap rows in the same list.
     */
    private MainActivity main;
    /**
     * The activity built by the most recent open().
     */
    private MessageActivity message;

    @Before
    public void setUp() throws Exception {
        host = new TestServer();
        ann = host.signIn("ann@mail.example", "ann-secret");
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /** Opens the message from the folder's list, as a tap on its row does, and waits until it has loaded. */
    private void open(String folder, String subject) {
        // The first open builds MainActivity; later calls reuse it, so that tests can watch its
        // list after the message closes.
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> find(main.findViewById(R.id.folder_list_container), R.id.folder_name, folder) != null);
        row(find(main.findViewById(R.id.folder_list_container), R.id.folder_name, folder)).performClick();
        waitFor(() -> find(main.findViewById(R.id.message_list), R.id.list_subject, subject) != null);
        row(find(main.findViewById(R.id.message_list), R.id.list_subject, subject)).performClick();
        // The row tap only records a start intent; the MessageActivity is built from it by hand.
        message = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The message counts as loaded once its body has been handed to the WebView through
        // loadDataWithBaseURL.
        waitFor(() -> shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
    }

    private WebView webView() {
        return message.findViewById(R.id.message_content_view);
    }

    private String text(int id) {
        return ((TextView) message.findViewById(id)).getText().toString();
    }

    /** Runs the message menu's item of that title (the folder actions add theirs without ids). */
    private void menu(String title) {
        // The first ActionMenuView in the window's decor view, that is, the toolbar's menu.
        Menu menu = find(message.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals compares them as text. Each item whose
            // title matches runs, not only the first.
            if (title.contentEquals(menu.getItem(i).getTitle())) ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        }
    }

    private String dialogMessage() {
        // The text of the first view with the platform id android.R.id.message in the current
        // dialog.
        return texts(dialog().getWindow().getDecorView(), android.R.id.message).get(0);
    }

    private List<String> server(String folder) {
        return host.subjects(ann.name, folder);
    }

    @Test
    public void headerBodyDetailsAndRemoteImagesShow() {
        open("Inbox", "Meeting notes");
        assertEquals("Meeting notes", text(R.id.message_view_subject));
        assertEquals("Ann Example <ann@mail.example>", text(R.id.message_view_to));
        assertEquals("Bob Example <bob@mail.example>", text(R.id.message_view_cc));
        // The body's text must be in the HTML last loaded into the WebView.
        assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains("Notes from today's meeting are attached."));

        // The details toggle opens the section holding the From line; a second click hides it
        // again.
        message.findViewById(R.id.show_details).performClick();
        assertEquals(View.VISIBLE, message.findViewById(R.id.message_details).getVisibility());
        assertEquals("Dan Team <dan@team.example>", text(R.id.message_view_from));
        message.findViewById(R.id.show_details).performClick();
        assertEquals(View.GONE, message.findViewById(R.id.message_details).getVisibility());

        // Remote images are blocked at first and allowed by the show_remote_images button.
        assertFalse(webView().getSettings().getLoadsImagesAutomatically());
        message.findViewById(R.id.show_remote_images).performClick();
        waitFor(() -> webView().getSettings().getLoadsImagesAutomatically());
        // This message passed sender authentication, so the warning stays hidden.
        assertEquals(View.GONE, message.findViewById(R.id.failed_auth_notification).getVisibility());
        // A second open through the same MainActivity replaces the message field.
        open("Inbox", "Your order has shipped"); // its sender failed SPF and DKIM
        assertEquals(View.VISIBLE, message.findViewById(R.id.failed_auth_notification).getVisibility());
    }

    @Test
    public void replyReplyAllAndForwardOpenComposeWithTheMessage() {
        open("Inbox", "Meeting notes");
        Menu menu = find(message.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        // Reply all becomes visible only after loading, so the test waits for it.
        waitFor(() -> menu.findItem(R.id.message_view_action_reply_all).isVisible()); // it has a Cc
        int[] items = {R.id.message_view_action_reply, R.id.message_view_action_reply_all, R.id.message_view_action_forward};
        for (int i = 0; i < items.length; i++) {
            shadowOf(message).clickMenuItem(items[i]);
            Intent compose = shadowOf(message).getNextStartedActivity();
            assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
            // The compose action is 1 for reply, 2 for reply all and 3 for forward, following the
            // order of items.
            assertEquals(i + 1, compose.getIntExtra(ComposeFragment.COMPOSE_ACTION, 0));
            // The full message travels as a Serializable extra, not just an id.
            assertEquals("Meeting notes", ((Message) compose.getSerializableExtra(ComposeFragment.MESSAGE)).getSubject());
        }
    }

    @Test
    public void deleteHidesTheRowAndMoveReachesTheServer() {
        open("Inbox", "Weekend plans");
        shadowOf(message).clickMenuItem(R.id.message_view_action_delete);
        // Delete closes the message at once; the row leaves the list later, which is why the next
        // line waits.
        assertTrue(message.isFinishing());
        waitFor(() -> find(main.findViewById(R.id.message_list), R.id.list_subject, "Weekend plans") == null);

        open("Inbox", "Lunch on Friday?");
        shadowOf(message).clickMenuItem(R.id.message_view_action_move);
        waitFor(() -> dialog() != null);
        clickItem(dialog().getListView(), "Projects");
        // Move closes the message only after the store has the message in Projects.
        waitFor(() -> server("Projects").contains("Lunch on Friday?") && message.isFinishing());
    }

    @Test
    public void showSourceShowsTheServersRawText() {
        open("Inbox", "Welcome to your mailbox");
        shadowOf(message).clickMenuItem(R.id.message_view_action_show_source);
        MessageSourceActivity source = Robolectric.buildActivity(MessageSourceActivity.class, shadowOf(message).getNextStartedActivity()).setup().get();
        TextView text = find(source.findViewById(android.R.id.content), TextView.class);
        // The raw source keeps CRLF line ends; the wait lasts until the server's text has arrived.
        waitFor(() -> text.getText().toString().contains("Subject: Welcome to your mailbox\r\n"));
        // Headers end with a blank line, after which the body is the last text.
        assertTrue(text.getText().toString().endsWith("\r\n\r\nWelcome! Your mailbox is ready."));
    }

    @Test
    public void markAsSpamOffersUnsubscribeAndReportSpamMovesTheMessage() {
        // A message with an unsubscribe value, which makes mark-as-spam ask about unsubscribing
        // first.
        host.server.store.deliver(ann.name, "INBOX", Map.of("subject", "Big sale", "unsubscribe", "{mapi}unsubscribe-landing"));
        open("Inbox", "Big sale");
        // Spam actions are found by title because their menu items carry no ids.
        menu(message.getString(R.string.mark_as_spam));
        waitFor(() -> dialog() != null);
        assertEquals(message.getString(R.string.would_you_like_to_unsubscribe), dialogMessage());
        // Declining to unsubscribe still moves the message to the store's spam folder.
        click(BUTTON_NEGATIVE);
        waitFor(() -> server("INBOX/spam").contains("Big sale") && message.isFinishing());
    }

    @Test
    public void inSpamBlockSenderIsRecordedAndNotSpamMovesItBack() {
        host.server.store.deliver(ann.name, "INBOX/spam", Map.of("subject", "Cheap pills", "from", Map.of("address", "pills@spam.example")));
        open("Spam", "Cheap pills");
        menu(message.getString(R.string.block_sender));
        // Blocking closes the message once done.
        waitFor(() -> message.isFinishing());
        host.server.store.deliver(ann.name, "INBOX", Map.of("subject", "More pills", "from", Map.of("address", "pills@spam.example")));
        // The block is recorded: a later message from the same address to INBOX lands in spam,
        // after the spam message seeded earlier.
        assertEquals(List.of("You won a prize", "More pills"), server("INBOX/spam"));

        open("Spam", "You won a prize");
        menu(message.getString(R.string.not_spam));
        // Not spam moves the message back to INBOX and closes it.
        waitFor(() -> server("INBOX").contains("You won a prize") && message.isFinishing());
    }

    @Test
    public void blockingPastTheSpamFilterLimitShowsTheLimitDialog() {
        // Ten blocked senders are set in the store first; one more block is expected to fail with
        // the limit dialog.
        for (int i = 0; i < 10; i++) host.server.store.block(ann.name, "sender" + i + "@spam.example");
        open("Spam", "You won a prize");
        menu(message.getString(R.string.block_sender));
        waitFor(() -> dialog() != null);
        // The dialog's text is the spam_filter_limit_riched string.
        assertEquals(message.getString(R.string.spam_filter_limit_riched), dialogMessage());
        click(BUTTON_POSITIVE);
        // Its positive button closes the message.
        assertTrue(message.isFinishing());
        // Nothing moved: spam still holds only the seeded message.
        assertEquals(List.of("You won a prize"), server("INBOX/spam"));
    }

    @Test
    public void attachmentsAreListedAndDownloadedWithTheBearerTokenOrOpened() {
        open("Inbox", "Meeting notes");
        // The label counts the attachments, here one.
        assertEquals("1 attachment", text(R.id.attachments_label));
        message.findViewById(R.id.show_attachments).performClick();
        allow(message);
        waitFor(() -> dialog() != null);
        // Picking an attachment opens a second dialog naming the file.
        clickItem(dialog().getListView(), "notes.txt");
        assertEquals("notes.txt", dialogMessage());
        // The positive button enqueues a download with DownloadManager.
        click(BUTTON_POSITIVE);

        DownloadManager downloads = host.app.getSystemService(DownloadManager.class);
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        String token = AccountManager.get(host.app).peekAuthToken(ann, ann.type);
        // The download request carries the account's stored auth token as a Bearer Authorization
        // header.
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Authorization", "Bearer " + token)));
        // The URI points at the server's attachment endpoint for this mailbox.
        assertTrue(shadowOf(request).getUri().toString().startsWith(host.server.baseUrl() + "/api/mailboxes/ann@mail.example/attachment?"));

        message.findViewById(R.id.show_attachments).performClick();
        waitFor(() -> dialog().getListView() != null);
        clickItem(dialog().getListView(), "notes.txt");
        // The neutral button also goes through DownloadManager, making a second request.
        click(BUTTON_NEUTRAL);
        waitFor(() -> shadowOf(downloads).getRequestCount() == 2);
        // Both requests target the same attachment URI.
        assertEquals(shadowOf(request).getUri(), shadowOf(shadowOf(downloads).getRequest(1)).getUri());
    }
}
