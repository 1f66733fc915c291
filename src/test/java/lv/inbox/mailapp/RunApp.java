package lv.inbox.mailapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.gemius.sdk.audience.AudienceConfig;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lv.inbox.mailapp.util.AppConf;
import timber.log.Timber;

/**
 * The start (mvn -q test -Prun): the host's part only. Robolectric starts the app process, which
 * runs MailAppApplication.onCreate; this prints what the process set up.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        MailAppApplication app = (MailAppApplication) RuntimeEnvironment.getApplication();
        AppConf conf = new AppConf(app);
        System.out.println("application: " + app.getClass().getName() + ", component: " + MailAppApplication.getComponent(app));
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("notification channel: " + channel.getId() + " (" + channel.getName() + ")");
        }
        System.out.println("log trees: " + Timber.forest());
        System.out.println("drawer image loader: " + DrawerImageLoader.Companion.getInstance().getImageLoader());
        System.out.println("audience script: " + AudienceConfig.getSingleton().scriptIdentifier
                + " via " + AudienceConfig.getSingleton().hitCollectorHost);
        System.out.println("mail API: " + conf.getMapiEndpoint() + ", login: " + conf.getLoginEndPoint()
                + ", account type: " + conf.getAccountType() + ", authority: " + conf.getContentAuthority());
    }
}
