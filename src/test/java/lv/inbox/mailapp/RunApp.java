/*
 * Drives the app once, from process start to an opened message, and prints what each stage shows;
 * beyond Ui.waitFor's timeouts it checks nothing. TestServer is built first, so the providers and
 * the rewritten endpoint preferences exist before any activity starts. Between steps Ui.waitFor
 * runs the main looper until a screen has its data. Robolectric records the intents that
 * activities start instead of launching them, so the sign-in and message screens are each built by
 * hand from the recorded intent.
 */
package lv.inbox.mailapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gemius.sdk.audience.AudienceConfig;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import lv.inbox.auth.InboxAccountAuthenticatorActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.util.AppConf;
import timber.log.Timber;

/**
 * The start (mvn -q test -Prun): the host's part only. Robolectric starts the app process, which
 * runs MailAppApplication.onCreate; the run starts the mail server replacement on a free port,
 * points the app's settings at it, starts the manifest providers and signs the first seeded
 * mailbox in, launches the launcher activity, prints what it shows and writes target/screen.png,
 * then opens the first INBOX message as a tap on its row does and prints its header and body text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RunApp {
    @Test
    public void run() throws Exception {
        MailAppApplication app = (MailAppApplication) RuntimeEnvironment.getApplication();
        // Also installs WorkManager with a synchronous executor, so work the app enqueues runs on
        // the calling thread.
        TestServer host = new TestServer();
        // Stopped by hand at the end, like the mail server, since nothing else in the run stops
        // either.
        Radicale radicale = host.radicale();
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

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws if nothing matches; if there are several launcher activities, the first
        // one returned is used.
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        // This first instance is needed only for the intent it starts while no account exists; it
        // is not used again.
        Activity first = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        // no account yet: the sign-in the authenticator answers with; the user signs in and goes past the welcome
        Intent signInIntent = shadowOf(first).getNextStartedActivity();
        InboxAccountAuthenticatorActivity signIn = Robolectric.buildActivity(InboxAccountAuthenticatorActivity.class, signInIntent).setup().get();
        // Robolectric's WebView fetches nothing, so TestServer fetches the page the activity asked
        // for and then calls the activity's WebViewClient itself.
        host.load(signIn.webview, shadowOf(signIn.webview).getLastLoadedUrl());
        // The Location the server answers with goes to shouldOverrideUrlLoading first, and it is
        // fetched only if the client declines it.
        host.submitLogin(signIn.webview, "ann@mail.example", "ann-secret");
        // welcomeDialog is set only on a later turn of the main looper, so the run polls for it
        // rather than reading it at once.
        Ui.waitFor(() -> signIn.welcomeDialog != null);
        signIn.welcomeDialog.findViewById(R.id.continue_button).performClick();
        signIn.chooseLayout.findViewById(R.id.accept_button).performClick();
        System.out.println("signed in: " + signIn.currentAccount.name + " through " + signIn.getClass().getSimpleName()
                + (signIn.isFinishing() ? ", finished" : ""));
        // The second launch is the one that shows mail, now that the account exists.
        Activity main = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().visible().get();
        View screen = main.getWindow().getDecorView();
        // Both lists must hold at least one text, so that the row loop and the drawing below see
        // loaded rows rather than empty lists.
        Ui.waitFor(() -> !Ui.texts(main.findViewById(R.id.message_list), R.id.list_subject).isEmpty()
                && !Ui.texts(main.findViewById(R.id.folder_list_container), R.id.folder_name).isEmpty());
        System.out.println("launched: " + name + ", title: " + main.getTitle());
        System.out.println("drawer accounts: " + Ui.texts(main.findViewById(R.id.slider), R.id.material_drawer_name)
                + ", unread: " + Ui.texts(main.findViewById(R.id.slider), R.id.material_drawer_badge));
        System.out.println("folders: " + Ui.texts(main.findViewById(R.id.folder_list_container), R.id.folder_name));
        ViewGroup rows = main.findViewById(R.id.message_list);
        // Only the child views the list has laid out are printed, not every message in the folder.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + Ui.texts(row, R.id.list_from) + " " + Ui.texts(row, R.id.list_subject) + " " + Ui.texts(row, R.id.list_date));
        }
        // createBitmap throws on a zero width or height, so the screen must have been laid out by
        // this point.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");

        // The click only records the MessageActivity intent, and the next line builds the activity
        // from it.
        rows.getChildAt(0).performClick();
        Activity message = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView body = message.findViewById(R.id.message_content_view);
        // The body is shown through loadDataWithBaseURL, which the shadow records; once a call is
        // recorded, the message content has arrived.
        Ui.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        View header = message.findViewById(android.R.id.content);
        System.out.println("opened: " + Ui.texts(header, R.id.message_view_subject) + " from " + Ui.texts(header, R.id.message_view_from)
                + " to " + Ui.texts(header, R.id.message_view_to) + " " + Ui.texts(header, R.id.message_view_date_recieved));
        // Jsoup drops the markup, so only the body's readable text is printed.
        System.out.println("  body: " + Jsoup.parse(shadowOf(body).getLastLoadDataWithBaseURL().data).body().text());
        host.server.stop();
        radicale.stop();
    }
}
