package lv.inbox.mailapp;

import javax.inject.Singleton;

import dagger.Component;

import lv.inbox.mailapp.util.Prefs;

/** The app's object graph; MailAppApplication builds the one instance. */
@Singleton
@Component(modules = MailAppModule.class)
public interface MailAppComponent {
    Prefs prefs();
}
