package lv.inbox.mailapp;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

/** Provides the app-wide objects, all made on the application context. */
@Module
public class MailAppModule {
    private final MailAppApplication application;
    private AvatarProvider avatarProvider;

    public MailAppModule(MailAppApplication application) {
        this.application = application;
    }

    @Provides
    @Singleton
    Prefs prefs() {
        return new Prefs(application);
    }

    @Provides
    @Singleton
    AppConf appConf() {
        return new AppConf(application);
    }

    /** Made once, on the first call: MailAppApplication calls this at start so it is ready for the lists. */
    @Provides
    @Singleton
    AvatarProvider avatarProvider() {
        if (avatarProvider == null) {
            avatarProvider = new AvatarProvider(appConf());
        }
        return avatarProvider;
    }
}
