/*
 * Builds one Dagger singleton graph from MailAppModule. Prefs and AuthenticationHelper can be
 * fetched directly, as ComposeActivity does with prefs(). The inject methods fill the @Inject
 * fields of activities, fragments, services, sync adapters and a view model that Android creates,
 * not Dagger. Each target calls its inject method on the shared component before it uses those
 * fields. Objects that are @Singleton in the module are then shared by every target of this one
 * component.
 */
package lv.inbox.mailapp;

import javax.inject.Singleton;

import dagger.Component;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.InboxAccountAuthenticatorActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.activity.message.MessageSourceActivity;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.notification.MailMessagingService;
import lv.inbox.mailapp.notification.ReplyIntentService;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;

/** The app's object graph; MailAppApplication builds the one instance. */
@Singleton
@Component(modules = MailAppModule.class)
public interface MailAppComponent {
    Prefs prefs();

    AuthenticationHelper authenticationHelper();

    void inject(InboxAccountAuthenticatorActivity inboxAccountAuthenticatorActivity);

    void inject(MailSyncAdapter mailSyncAdapter);

    void inject(FolderViewModel folderViewModel);

    void inject(ContactsSyncAdapterService contactsSyncAdapterService);

    void inject(ContactManageService contactManageService);

    void inject(MessageUtils messageUtils);

    void inject(ReplyMessageCancelIntent replyMessageCancelIntent);

    void inject(ReplyIntentService replyIntentService);

    void inject(MailMessagingService mailMessagingService);

    void inject(CalendarSyncAdapter calendarSyncAdapter);

    void inject(MainActivity mainActivity);

    void inject(EnvelopeListFragment envelopeListFragment);

    void inject(FolderListFragment folderListFragment);

    void inject(ComposeFragment composeFragment);

    void inject(FolderSettingsActivity folderSettingsActivity);

    void inject(MessageActivity messageActivity);

    void inject(MessageFragment messageFragment);

    void inject(MessageSourceActivity messageSourceActivity);
}
