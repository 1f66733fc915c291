package lv.inbox.mailapp;

import javax.inject.Singleton;

import dagger.Component;

import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderViewModel;

/** The app's object graph; MailAppApplication builds the one instance. */
@Singleton
@Component(modules = MailAppModule.class)
public interface MailAppComponent {
    Prefs prefs();

    void inject(MailSyncAdapter mailSyncAdapter);

    void inject(FolderViewModel folderViewModel);

    void inject(CalendarSyncAdapter calendarSyncAdapter);
}
