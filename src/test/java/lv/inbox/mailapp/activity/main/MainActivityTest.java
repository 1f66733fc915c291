/*
 * Robolectric tests that drive MainActivity against the TestServer and check both the screen and
 * the server's store. Each test signs in one account in setUp, so every query keys on its name.
 * Most tests call start() before anything else, then act through views found with the Ui helpers
 * and wait for the list or the store to change. Helpers either read the message list's subjects or
 * ask the store for a folder's subjects, and tests compare the two. The server is stopped after
 * each test.
 */
package lv.inbox.mailapp.activity.main;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lv.inbox.mailapp.Ui.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.TestServer;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ContactsCompletionView;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;

/**
 * Every test runs with the same fixed 411dp-wide, 1600dp-tall display configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class MainActivityTest {
    /**
     * Built anew in each setUp and stopped in tearDown; its store is where tests seed messages and
     * check results.
     */
    private TestServer host;
    /**
     * The account signIn returns; its name is the mailbox key for every store call.
     */
    private Account ann;
    /**
     * Set by start(), or built directly by the version test, which cannot wait for message rows.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new TestServer();
        // The sign-in comes before any activity is built, so MainActivity opens on this account.
        ann = host.signIn("ann@mail.example", "ann-secret");
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * setup() runs the activity through create, start and resume. The wait returns once a single
     * row shows, not the whole inbox, so callers that need every message wait again.
     */
    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> subjects().size() > 0);
    }

    /**
     * Subjects in the order the rows sit in the message list.
     */
    private List<String> subjects() {
        return texts(main.findViewById(R.id.message_list), R.id.list_subject);
    }

    /**
     * Store folders are named by server path, such as "INBOX" or "INBOX/trash", while the drawer
     * shows names like "Trash".
     */
    private List<String> server(String folder) {
        return host.subjects(ann.name, folder);
    }

    private View folders() {
        return main.findViewById(R.id.folder_list_container);
    }

    /**
     * firstSubject is any subject known to be in the folder; its appearance shows that the
     * folder's list has loaded, since the click alone returns before that.
     */
    private void openFolder(String name, String firstSubject) {
        waitFor(() -> find(folders(), R.id.folder_name, name) != null);
        row(find(folders(), R.id.folder_name, name)).performClick();
        waitFor(() -> subjects().contains(firstSubject));
    }

    /** Long-clicks the message's row (starting selection) and runs an action of the selection's menu. */
    private void act(String subject, int action) throws Exception {
        // A long-click starts selection mode on the row, which the next line depends on.
        row(find(main.findViewById(R.id.message_list), R.id.list_subject, subject)).performLongClick();
        // The fragment's action mode is read from its private field, because the selection menu is
        // reached only through it; it is set only once the long-click has started selection.
        ActionMode mode = field(main.getSupportFragmentManager().findFragmentById(R.id.message_list_container), "mActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
    }

    private MenuItem menuItem(int id) {
        // Takes the first ActionMenuView under the window's decor view; findItem gives null if the
        // id is not in that menu.
        return find(main.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(id);
    }

    /** Long-clicks the folder and picks the item of its menu. */
    private void popup(String folder, String item) {
        row(find(folders(), R.id.folder_name, folder)).performLongClick();
        // The folder menu shows as a popup window, so the latest one is fetched through the
        // application's shadow and its ListView item is clicked by its text.
        clickItem(find(shadowOf((Application) host.app).getLatestPopupWindow().getContentView(), ListView.class), item);
    }

    @Test
    public void inboxDrawerAndFoldersShowTheServersMailbox() {
        start();
        // start() waits for just one row, so this waits until the list matches the store's INBOX
        // count.
        waitFor(() -> subjects().size() == server("INBOX").size());
        assertEquals(List.of(ann.name), texts(main.findViewById(R.id.slider), R.id.material_drawer_name));
        // A badge of 3, matching the three unread subjects the unread filter test expects.
        assertEquals(List.of("3"), texts(main.findViewById(R.id.slider), R.id.material_drawer_badge));
        openFolder("Projects", "Project kickoff");
        // The standard folders come first in this fixed order, followed by the user folder.
        assertEquals(List.of("Inbox", "Sent", "Drafts", "Trash", "Spam", "Projects"), texts(folders(), R.id.folder_name));
        assertEquals(server("Projects"), subjects());
    }

    @Test
    public void searchFindsBySubjectThenAsksTheServer() {
        // Fifteen extra messages are in the inbox before the activity starts, so the searches run
        // over more than the seeded set.
        for (int i = 0; i < 15; i++) {
            host.server.store.deliver(ann.name, "INBOX", Map.of("subject", "Filler " + i));
        }
        start();
        SearchView search = (SearchView) menuItem(R.id.menu_search).getActionView();
        // The true argument submits the query, as pressing search would.
        search.setQuery("Lunch", true);
        waitFor(() -> subjects().equals(List.of("Lunch on Friday?")));
        // A new query replaces the first; the list must narrow to exactly the one message with
        // that subject.
        search.setQuery("Welcome", true);
        waitFor(() -> subjects().equals(List.of("Welcome to your mailbox")));
    }

    @Test
    public void unreadFilterAndBadgeClickShowTheUnreadMessages() {
        start();
        List<String> unread = List.of("Weekend plans", "Your order has shipped", "Photos from the trip");
        shadowOf(main).clickMenuItem(R.id.message_list_filter_unread);
        // The filter must show exactly these three subjects, in this order.
        waitFor(() -> subjects().equals(unread));
        openFolder("Projects", "Project kickoff");
        // After moving to another folder, the badge may be gone until the drawer redraws, so this
        // waits for it before clicking.
        waitFor(() -> !texts(main.findViewById(R.id.slider), R.id.material_drawer_badge).isEmpty());
        find(main.findViewById(R.id.slider), R.id.material_drawer_badge, "3").performClick();
        // Clicking the unread badge returns to the same unread list even from the Projects folder.
        waitFor(() -> subjects().equals(unread));
    }

    @Test
    public void markAsReadMoveAndDeleteReachTheServer() throws Exception {
        start();
        act("Photos from the trip", R.id.message_list_action_mark_as_read);
        // The store's INBOX list is assumed to hold the message just marked read at index 2; its
        // flags value is a set that must gain "SEEN".
        waitFor(() -> ((java.util.Set<?>) host.server.store.messages(ann.name, "INBOX").get(2).get("flags")).contains("SEEN"));

        act("Meeting notes", R.id.message_list_action_move);
        waitFor(() -> dialog() != null);
        // The move action asks for the target folder in a dialog whose list items are folder
        // names.
        clickItem(dialog().getListView(), "Projects");
        // The move must reach the store and also drop the row from the screen.
        waitFor(() -> server("Projects").contains("Meeting notes") && !subjects().contains("Meeting notes"));

        act("Weekend plans", R.id.message_list_action_delete);
        waitFor(() -> find(main.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action, "Undo") != null);
        // Undo is clicked on the snackbar before the next delete, so this delete must never reach
        // the server.
        find(main.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action, "Undo").performClick();
        act("Your order has shipped", R.id.message_list_action_delete);
        // Deleting moves the message to the trash folder in the store.
        waitFor(() -> server("INBOX/trash").contains("Your order has shipped"));
        // The undone delete left the message both in the store's INBOX and on screen.
        assertTrue(server("INBOX").contains("Weekend plans"));
        assertTrue(subjects().contains("Weekend plans"));
    }

    @Test
    public void purgeEmptiesTheTrashOnTheServer() {
        // Delivered before start, so the trash already holds it when the folder list first loads.
        host.server.store.deliver(ann.name, "INBOX/trash", Map.of("subject", "Old news"));
        start();
        openFolder("Trash", "Old news");
        shadowOf(main).clickMenuItem(R.id.menu_purge_all);
        // Purging asks for confirmation; only the positive button empties the store's trash.
        click(BUTTON_POSITIVE);
        waitFor(() -> server("INBOX/trash").isEmpty());
    }

    @Test
    public void foldersAreCreatedRenamedDeletedAndTheirPushSetOnTheServer() {
        start();
        shadowOf(main).clickMenuItem(R.id.folder_list_menu_create_folder);
        ((EditText) dialog().findViewById(android.R.id.edit)).setText("Travel");
        click(BUTTON_POSITIVE);
        waitFor(() -> find(folders(), R.id.folder_name, "Travel") != null);

        // Rename comes from the folder's long-click popup and reuses the same text dialog.
        popup("Travel", "Rename");
        ((EditText) dialog().findViewById(android.R.id.edit)).setText("Trips");
        click(BUTTON_POSITIVE);
        waitFor(() -> find(folders(), R.id.folder_name, "Trips") != null);
        // The rename is checked in the store by the folder's fullname, not only on screen.
        assertTrue(host.server.store.folderList(ann.name).stream().anyMatch(f -> f.get("fullname").equals("Trips")));

        // Delete folder runs without a confirming dialog here; the row vanishes and the store
        // loses the folder.
        popup("Trips", "Delete folder");
        waitFor(() -> find(folders(), R.id.folder_name, "Trips") == null);
        assertFalse(host.server.store.folderList(ann.name).stream().anyMatch(f -> f.get("fullname").equals("Trips")));

        folders().findViewById(R.id.folder_settings_item).performClick();
        // The settings item starts FolderSettingsActivity, which is built from the intent it
        // captured.
        FolderSettingsActivity settings = Robolectric.buildActivity(FolderSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = find(settings.getWindow().getDecorView(), ListView.class);
        waitFor(() -> list.getCount() > 0);
        clickItem(list, "Projects");
        // Clicking the Projects row must set that folder's push value to false in the store.
        waitFor(() -> host.server.store.folderList(ann.name).stream().anyMatch(f -> f.get("fullname").equals("Projects") && f.get("push").equals(false)));
    }

    @Test
    public void aDraftRowReopensInComposeWithItsRecipients() {
        start();
        openFolder("Drafts", "Draft: budget question");
        row(find(main.findViewById(R.id.message_list), R.id.list_subject, "Draft: budget question")).performClick();
        // The same intent starts both compose activities below, the second after the store begins
        // failing.
        Intent draft = shadowOf(main).getNextStartedActivity();
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, draft).setup().get();
        ContactsCompletionView to = compose.findViewById(R.id.compose_input_to);
        waitFor(() -> !to.getObjects().isEmpty());
        // The draft's first To recipient must be loaded back as a contact object.
        assertEquals("dan@team.example", to.getObjects().get(0).getEmail());
        // a draft that fails to load leaves no progress over the screen
        host.server.store.setFailing(true);
        // A second compose activity opens the same draft while every store request fails.
        Robolectric.buildActivity(ComposeActivity.class, draft).setup();
        // The latest dialog is the progress shown while loading; it must close even though loading
        // failed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forgettingAPushIdWithNoneStoredChangesNothing() {
        // A fragment whose arguments Bundle is empty, so no push ids are stored.
        EnvelopeListFragment list = new EnvelopeListFragment();
        list.setArguments(new Bundle());
        FragmentArgs.newInstance(list).deleteShowingIdFromPush(1);
        // Deleting from an empty set must leave the getter returning null, not an empty
        // collection.
        assertNull(FragmentArgs.newInstance(list).getNewIdsFromPush());
    }

    @Test
    public void anInvalidVersionClosesTheAppWithTheMessage() {
        // A minimum version far above any app version, with no banned versions.
        host.server.store.setVersion("{\"android\": {\"min\": 999999999999, \"banned\": []}}");
        AccountManager.get(host.app).removeAccountExplicitly(ann); // checked before the sign-in too
        // Built directly rather than through start(), since the version dialog appears instead of
        // message rows.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> dialog() != null && dialog().isShowing());
        // The dialog shows the app's version_must_be_updated string as its message.
        assertEquals(main.getString(R.string.version_must_be_updated), texts(dialog().getWindow().getDecorView(), android.R.id.message).get(0));
        click(BUTTON_POSITIVE);
        // The positive button closes the app, so the activity is finishing right after the click.
        assertTrue(main.isFinishing());
    }
}
