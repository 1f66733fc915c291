/*
 * Runs MailAppApplication.onCreate under Robolectric and checks what a process start sets up:
 * notification channels, a cleared notification counter, the Crashlytics logging tree, the drawer
 * image loader and a single prefs object. Further tests cover a device that refuses channels, one
 * tracking event per screen resume, and the roaming check without mobile network info.
 */
package lv.inbox.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.ConnectivityManager;

import com.gemius.sdk.audience.BaseEvent;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.notification.ChannelManager;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.log.CrashlyticsTree;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class MailAppApplicationTest {
    @Test
    public void processStartSetsUpTheApp() {
        MailAppApplication app = (MailAppApplication) RuntimeEnvironment.getApplication();
        // The counter is raised before onCreate. The next incr after onCreate must give 1, so
        // onCreate clears the count: 1 before, back to 0, then 1.
        new NotificationCounter(app).incr();
        app.onCreate();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(ChannelManager.SILENT_NOTIFICATION_CHANNEL));
        // The default channel has to be found among the channels onCreate created.
        assertEquals(ChannelManager.DEFAULT_NOTIFICATION_CHANNEL, ChannelManager.findDefaultChannel(app));
        assertEquals(1, new NotificationCounter(app).incr());
        assertTrue(Timber.forest().stream().anyMatch(tree -> tree instanceof CrashlyticsTree));
        assertTrue(DrawerImageLoader.Companion.getInstance().getImageLoader() instanceof AbstractDrawerImageLoader);
        // Two calls return the same object, so the component hands out a single prefs instance.
        assertSame(MailAppApplication.getComponent(app).prefs(), MailAppApplication.getComponent(app).prefs());
    }

    /** A device that refuses the channels, as it does for a notification tone the app may not read. */
    @Implements(NotificationManager.class)
    public static class RefusingNotificationManager extends ShadowNotificationManager {
        @Implementation
        protected void createNotificationChannel(NotificationChannel channel) {
            // Every channel creation throws, as on a device that may not read the notification
            // tone.
            throw new SecurityException("the tone can't be read");
        }
    }

    @Test
    @Config(shadows = RefusingNotificationManager.class)
    public void refusedChannelsOnlyShowAMessage() {
        MailAppApplication app = (MailAppApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        // onCreate catches the refusal, shows this message and still builds the component.
        assertEquals(app.getString(R.string.permission_to_files_media), ShadowToast.getTextOfLatestToast());
        assertNotNull(MailAppApplication.getComponent(app));
    }

    @Test
    public void eachResumeOfAScreenIsTrackedOnce() {
        // SENT is static and outlives a single test, so it is cleared before counting.
        BaseEvent.SENT.clear();
        // setup runs create, start and resume, which yields one event carrying the class's simple
        // name.
        ActivityController<AppStateFragmentActivity> screen = Robolectric.buildActivity(AppStateFragmentActivity.class).setup();
        assertEquals(1, BaseEvent.SENT.size());
        assertEquals("AppStateFragmentActivity", BaseEvent.SENT.get(0).extraParameters.get("screen"));
        // A pause followed by a resume adds exactly one event, so the tracking fires on resume.
        screen.pause().resume();
        assertEquals(2, BaseEvent.SENT.size());
    }

    @Test
    public void aDeviceWithoutMobileRadioIsNotRoaming() {
        MailAppApplication app = (MailAppApplication) RuntimeEnvironment.getApplication();
        // The mobile network info is null, as on a device without a mobile radio.
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(AndroidUtils.isDataRoaming(app));
    }
}
