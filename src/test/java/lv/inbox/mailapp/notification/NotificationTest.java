/*
 * Robolectric tests of the message notifications, from a push to the actions on it. push() stores
 * a message on the TestServer and hands MailMessagingService a push that names it, then idles the
 * main looper so the notification is posted. Tests take PendingIntents out of the notification and
 * run the activity, service or receiver they name by hand. They then check the notification
 * manager, the pending row ids kept in prefs, and the store. tapTwice queues two starts on an
 * IntentService before its worker runs, which shows whether repeated taps repeat the work.
 */
package lv.inbox.mailapp.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static lv.inbox.mailapp.Ui.waitFor;

import android.accounts.Account;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.TestServer;
import lv.inbox.mailapp.activity.NotificationRoutingActivity;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.MailSyncRequester;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Built anew for each test and stopped in tearDown.
     */
    private TestServer host;
    /**
     * The signed-in account; pushes and store queries use its name as the mailbox.
     */
    private Account ann;
    /**
     * The shadow of this service lists every notification that is posted.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new TestServer();
        ann = host.signIn("ann@mail.example", "ann-secret");
        // A folder sync of INBOX is requested for the account before any push arrives.
        new MailSyncRequester().requestFolderSync(ann, "INBOX", host.app, null, host.appConf.getContentAuthority()); // as shown once
        notifications = host.app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /** A new message in ann's INBOX, pushed to the app as the messaging SDK's host hands pushes over; answers its uid. */
    private long push(String subject) {
        // The store assigns the message's uid as a string, which the push then carries as msguid.
        String uid = host.server.store.deliver(ann.name, "INBOX", Map.of("subject", subject, "body", "Hi <b>Ann</b>",
                "from", Map.of("address", "bob@mail.example", "personal", "Bob Example")));
        // The push data names the mailbox, the folder and the uid, nothing more.
        Bundle data = new Bundle();
        data.putString("mailbox", ann.name);
        data.putString("folder", "INBOX");
        data.putString("msguid", uid);
        // onMessageReceived is called directly on a created service, as delivery of a push would
        // call it.
        Robolectric.buildService(MailMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Work posted to the main looper, such as showing the notification, has run by the time
        // push returns.
        shadowOf(Looper.getMainLooper()).idle();
        // The uid as a number, for matching against the store's numeric uid.
        return Long.parseLong(uid);
    }

    /** The message notification: the newest one that is not the group summary. */
    private Notification latest() {
        // Summaries are dropped and the reduce keeps the last of the rest; null if only a summary,
        // or nothing, was posted.
        return shadowOf(notifications).getAllNotifications().stream().filter(n -> !n.isGroupSummary())
                .reduce((a, b) -> b).orElse(null);
    }

    private Intent fire(PendingIntent intent) {
        // Sends nothing: it returns the intent saved in the PendingIntent, for the test to start
        // itself.
        return shadowOf(intent).getSavedIntent();
    }

    /** Two quick taps: the second start comes before the service's worker takes the first. */
    private void tapTwice(Class<? extends IntentService> type, Intent intent) throws Exception {
        // The service is only created here; starts are fed to it below.
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        // IntentService keeps its worker looper in the private field mServiceLooper, read here by
        // reflection.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        Looper looper = (Looper) worker.get(service);
        // Pausing the worker lets both starts queue before either is handled.
        shadowOf(looper).pause();
        // Start ids 1 and 2 stand for the two taps.
        service.onStartCommand(intent, 0, 1);
        service.onStartCommand(intent, 0, 2);
        // Unpausing runs both queued starts in order.
        shadowOf(looper).unPause();
    }

    private Map<String, Object> onServer(String folder, long uid) {
        return host.server.store.messages(ann.name, folder).stream()
                .filter(m -> ((Number) m.get("uid")).longValue() == uid).findFirst().orElse(null);
    }

    @Test
    public void aPushShowsTheMessageWithReplyAndDeleteAndTheSummaryFirst() {
        push("Hello");
        Notification n = latest();
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        // The ticker shows the sender's address, not its personal name.
        assertEquals("bob@mail.example", n.tickerText.toString());
        // Reply is the first action and Delete the second; the tests below index them that way.
        assertEquals("Reply", n.actions[0].title.toString());
        assertEquals("Delete", n.actions[1].title.toString());
        // Two notifications: the message and its group summary.
        assertEquals(2, shadowOf(notifications).size());
        // The first message's number is 1.
        assertEquals(1, n.number);

        push("Again");
        // A second message adds one notification and the summary is reused, so the count is 3 and
        // the new number is 2.
        assertEquals(3, shadowOf(notifications).size());
        assertEquals(2, latest().number);
    }

    @Test
    public void tappingOpensTheMessageOrWithTwoTheListAndClearsAll() {
        push("Hello");
        // The row id of the first pending message, which the content intent must carry.
        long rowId = MailAppApplication.getComponent(host.app).prefs().getPengingRowIds()[0];
        Notification first = latest();
        NotificationRoutingActivity one = Robolectric.buildActivity(NotificationRoutingActivity.class, fire(first.contentIntent)).setup().get();
        Intent opened = shadowOf(one).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        // The routing activity passes the row id on to MessageActivity.
        assertEquals(rowId, opened.getLongExtra(EnvelopeListFragment.ENVELOPE_ROWID, -1));
        // The active user changes before the message opens, so the message must load under the
        // notification's account.
        MailAppApplication.getComponent(host.app).prefs().setActiveUser("bob@mail.example"); // another account is active
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, opened).setup().get();
        assertEquals("Hello", ((TextView) message.findViewById(R.id.message_view_subject)).getText().toString());

        push("Again");
        // Distinct PendingIntents, so the second message's extras do not overwrite the first's.
        assertNotEquals(first.contentIntent, latest().contentIntent); // each keeps its own message's extras
        NotificationRoutingActivity two = Robolectric.buildActivity(NotificationRoutingActivity.class, fire(latest().contentIntent)).setup().get();
        // With two pending messages, a tap routes to the list instead of a single message.
        assertEquals(MainActivity.class.getName(), shadowOf(two).getNextStartedActivity().getComponent().getClassName());
        // Routing the tap also cancels every notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void replyMarksTheMessageReadAndOpensComposeReplying() throws Exception {
        long uid = push("Hello");
        Intent reply = fire(latest().actions[0].actionIntent);
        // Two taps on Reply, handled in order by one service.
        tapTwice(ReplyIntentService.class, reply);
        // The reply marks the message read in the store.
        waitFor(() -> ((java.util.Set<?>) onServer("INBOX", uid).get("flags")).contains("SEEN"));

        Intent compose = shadowOf((Application) host.app).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(ComposeFragment.ACTION_REPLY, compose.getIntExtra(ComposeFragment.COMPOSE_ACTION, 0));
        // Only one compose start was recorded, although the reply ran twice.
        assertNull(shadowOf((Application) host.app).getNextStartedActivity()); // once
        // The reply intent carries the notification's id, and that notification is cancelled.
        assertNull(shadowOf(notifications).getNotification(reply.getIntExtra(ReplyIntentService.KEY_NOTIFY_ID, 0)));
    }

    @Test
    public void deleteMovesTheMessageToTheTrash() throws Exception {
        long uid = push("Hello");
        Intent delete = fire(latest().actions[1].actionIntent);
        // Two taps on Delete, as with reply.
        tapTwice(ReplyMessageCancelIntent.class, delete);
        waitFor(() -> onServer("INBOX", uid) == null);
        // The trash holds a single copy, so the second tap moved nothing more.
        assertEquals(1, host.server.store.messages(ann.name, "INBOX/trash").size());
    }

    @Test
    public void dismissingForgetsTheRowId() {
        push("Hello");
        push("Again");
        // Row ids in push order: the first message, then the second.
        long[] pending = MailAppApplication.getComponent(host.app).prefs().getPengingRowIds();
        // Dismissing the newest notification fires its delete intent into the removal receiver.
        new NotificationRemovalBroadcastReceiver().onReceive(host.app, fire(latest().deleteIntent));
        // Only the first message's row id is left pending.
        assertArrayEquals(new long[]{pending[0]}, MailAppApplication.getComponent(host.app).prefs().getPengingRowIds());
    }

    @Test
    public void aMessageSeenElsewhereClearsItsNotification() {
        long uid = push("Hello");
        push("Again");
        // The message is marked read in the store, outside the app.
        host.server.store.flag(ann.name, "INBOX", uid, "SEEN");
        ContactsSyncAdapterService service = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        // Running a contacts sync is what clears the notification here.
        service.new ContactsSyncAdapter(host.app, false).onPerformSync(ann, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
        // Two remain: the other message and the summary.
        waitFor(() -> shadowOf(notifications).size() == 2);
        // The notification left is the unread second message.
        assertEquals("Again", latest().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void inQuietTimeTheSilentChannelIsUsed() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("notification_quiet_time", true)
                .putString("quiet_time_from", "00:00").putString("quiet_time_to", "23:59").commit();
        push("Hello");
        // In quiet time the notification uses the silent channel.
        assertEquals(ChannelManager.SILENT_NOTIFICATION_CHANNEL, latest().getChannelId());
    }
}
