/*
 * Runs when the app process starts. It clears all shown notifications and the notification
 * counter, plants a Crashlytics logging tree, allows vector drawables from resources, starts
 * Gemius tracking, builds the Dagger component, sets up notification channels and registers a
 * Picasso-based image loader for the drawer. getComponent returns the component kept in a field,
 * so it is null until onCreate has assigned it.
 */
package lv.inbox.mailapp;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;

import lv.inbox.mailapp.notification.ChannelManager;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.util.GemiusTracker;
import lv.inbox.mailapp.util.log.CrashlyticsTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public class MailAppApplication extends MultiDexApplication {
    private Timber.Tree log = Timber.tag("MailAppApplication");

    private MailAppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();

        // Notifications and the counter are reset together, so the counter starts at zero with
        // nothing on screen.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        new NotificationCounter(getApplicationContext()).reset();

        // The tree is planted before the component and channels are set up, so log calls made
        // during those steps already reach it.
        Timber.plant(new CrashlyticsTree());
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        GemiusTracker.init(this.getApplicationContext());


        MailAppModule module = new MailAppModule(this);
        component = DaggerMailAppComponent.builder()
                .mailAppModule(module)
                .build();

        // A SecurityException from channel setup only shows a toast; the avatar and drawer setup
        // below still run.
        try {
            ChannelManager.init(this);
        } catch (SecurityException e) {
            // The application context has no window for a dialog, so the message is a toast.
            Toast.makeText(this, R.string.permission_to_files_media, Toast.LENGTH_LONG).show();
        }

        // This is called for its effect on the module; the returned value is not kept.
        module.avatarProvider();

        // The drawer library calls set and cancel for avatar images. Both go through the
        // application context, so Picasso requests are not tied to any single activity.
        DrawerImageLoader.Companion.init(new AbstractDrawerImageLoader() {

            @Override
            public void set(@NotNull ImageView imageView, @NotNull Uri uri, @NotNull Drawable placeholder, @Nullable String tag) {
                log.d("Loading avatar AbstractDrawerImageLoader: TAG: " + tag + " " + uri);
                Picasso.with(getApplicationContext())
                        .load(uri)
                        .placeholder(placeholder)
                        .into(imageView);
            }

            @Override
            public void cancel(@NotNull ImageView imageView) {
                Picasso.with(getApplicationContext())
                        .cancelRequest(imageView);
            }

            // Both placeholder overrides only add a log line and return the library's default
            // drawable.
            @NotNull
            @Override
            public Drawable placeholder(@NotNull Context ctx) {
                log.d("Loading avatar AbstractDrawerImageLoader placeholder");
                return super.placeholder(ctx);
            }

            @NotNull
            @Override
            public Drawable placeholder(@NotNull Context ctx, @Nullable String tag) {
                log.d("Loading avatar AbstractDrawerImageLoader placeholder: " + tag);
                return super.placeholder(ctx, tag);
            }
        });

    }

    /**
     * Any Context works because the lookup goes through getApplicationContext. The cast requires
     * the application class to be MailAppApplication.
     */
    public static MailAppComponent getComponent(Context context) {
        return ((MailAppApplication) context.getApplicationContext()).component;
    }

}
