/*
 * Builds the app's shared services from the one MailAppApplication it is given, and uses it as the
 * Context for everything. The component caches @Singleton providers, one instance each, and calls
 * unscoped ones on every injection. Many providers return Factory lambdas: shared dependencies are
 * captured when the factory is made, and the account, user or activity is supplied later on each
 * create call. REST services are built with ServiceBuilder on the shared OkHttpClient and
 * AuthenticationHelper, and the v1 services use AppConf's mapi endpoint. Every address book shares
 * one contacts provider client, which is acquired lazily.
 */
package lv.inbox.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.provider.ContactsContract;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.File;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.activity.message.action.SpamFolderActions;
import lv.inbox.mailapp.activity.message.action.UnsubscribeAction;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.IdentityApiService;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.sync.ContactObservingImporter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacade;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.contacts.DefaultLocalAddressBook;
import lv.inbox.mailapp.sync.contacts.ExportContactResolver;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.sync.contacts.ContactSyncer;
import lv.inbox.v2.sync.userdata.UserDataSyncer;
import okhttp3.Cache;
import okhttp3.OkHttpClient;

/** Provides the app-wide objects, all made on the application context. */
@Module
public class MailAppModule {
    private final MailAppApplication application;
    private AvatarProvider avatarProvider;
    /**
     * Null until the first address book is made; only the synchronized addressBook reads or writes
     * it.
     */
    private ContentProviderClient contactsProvider;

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
            // Calls appConf() on the module directly, not through the component, so this AppConf
            // is a separate instance from the graph's @Singleton AppConf.
            avatarProvider = new AvatarProvider(appConf());
        }
        return avatarProvider;
    }

    @Provides
    Application application() {
        return application;
    }

    @Provides
    AccountManager accountManager() {
        // Unscoped; each injection looks the AccountManager up again.
        return AccountManager.get(application);
    }

    @Provides
    @Singleton
    OkHttpClient okHttpClient() {
        // The base client for every REST service here; the cached message client is derived from
        // it with newBuilder, which shares its connection pool and dispatcher.
        return new OkHttpClient();
    }

    @Provides
    @Singleton
    AuthenticationHelper authenticationHelper(AccountManager accountManager, AppConf appConf, Prefs prefs, OkHttpClient client) {
        return new AuthenticationHelper(accountManager, appConf, prefs, client);
    }

    @Provides
    ServiceBuilder.Factory serviceBuilderFactory(OkHttpClient client, AuthenticationHelper authenticationHelper) {
        // Each create call makes a fresh ServiceBuilder for the caller's base URL and account; the
        // account is an Optional, as the callers below wrap it with Optional.of.
        return (baseUrl, account) -> new ServiceBuilder(client, authenticationHelper, baseUrl, account);
    }

    /** The message service over a client with a 10 MB disk cache. */
    @Provides
    @Singleton
    CachedMessageApiService.Factory cachedMessageApiServiceFactory(OkHttpClient client, AuthenticationHelper authenticationHelper, AppConf appConf) {
        // The cache is 10L * 1024 * 1024 = 10,485,760 bytes, and the long literal keeps the
        // product a long; it lives in the "messages" subfolder of the cache dir, and the singleton
        // scope builds this client and Cache once.
        OkHttpClient cached = client.newBuilder().cache(new Cache(new File(application.getCacheDir(), "messages"), 10L * 1024 * 1024)).build();
        // The endpoint is read from AppConf each time a service is made, not once when the factory
        // is provided.
        return account -> new ServiceBuilder(cached, authenticationHelper, appConf.getMapiEndpoint(), Optional.of(account))
                .build(CachedMessageApiService.class);
    }

    @Provides
    IdentityApiService.Factory identityApiServiceFactory(ServiceBuilder.Factory serviceBuilderFactory, AppConf appConf) {
        // Uses the shared ServiceBuilder factory, so identity calls go through the plain client
        // without the message cache.
        return account -> serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(IdentityApiService.class);
    }

    @Provides
    UriDownloader.Factory uriDownloaderFactory() {
        return account -> new UriDownloader();
    }

    @Provides
    lv.inbox.v2.rest.ServiceBuilder.Factory v2ServiceBuilderFactory(OkHttpClient client, AppConf appConf) {
        // The v2 builder is keyed by a user and gets AppConf itself, instead of a base URL and an
        // Optional account.
        return user -> new lv.inbox.v2.rest.ServiceBuilder(client, appConf, user);
    }

    @Provides
    EnvelopeDataSource.Factory envelopeDataSourceFactory() {
        return accountName -> new EnvelopeDataSource(application, accountName);
    }

    @Provides
    RXEnvelopeDataSource.Factory rxEnvelopeDataSourceFactory() {
        // Every call wraps its own new EnvelopeDataSource, so two sources for the same account
        // name share no object.
        return accountName -> new RXEnvelopeDataSource(new EnvelopeDataSource(application, accountName));
    }

    @Provides
    RXOpLogDataSource.Factory rxOpLogDataSourceFactory(AppConf appConf) {
        // Keyed by Account rather than an account name, unlike the envelope factories.
        return (Account account) -> new RXOpLogDataSource(new OpLogDataSource(application, account, appConf));
    }

    @Provides
    @Singleton
    RXOutboxDataSource rxOutboxDataSource() {
        return new RXOutboxDataSource(application);
    }

    @Provides
    @Singleton
    MailSyncRequester mailSyncRequester() {
        return new MailSyncRequester();
    }

    @Provides
    @Singleton
    FolderSync folderSync(AppConf appConf) {
        return new FolderSync(application, appConf);
    }

    @Provides
    FolderViewModel.JFactory folderViewModelFactory() {
        // Unscoped: a new JFactory bound to the application for each injection.
        return new FolderViewModel.JFactory(application);
    }

    /** The account's address book in the device's contacts provider, for each use. */
    @Provides
    LocalAddressBook.Factory localAddressBookFactory() {
        // All three methods build the same kind of book; here, export, import and local use differ
        // only by the method called.
        return new LocalAddressBook.Factory() {
            @Override
            public LocalAddressBook createForExport(Account account) {
                return addressBook(account);
            }

            @Override
            public LocalAddressBook createForImport(Account account) {
                return addressBook(account);
            }

            @Override
            public LocalAddressBook createLocal(Account account) {
                return addressBook(account);
            }
        };
    }

    /** The books share one client of the contacts provider, held for the life of the process. */
    private synchronized LocalAddressBook addressBook(Account account) {
        // Acquired on the first call only; synchronized keeps two threads from both acquiring a
        // client.
        if (contactsProvider == null) {
            contactsProvider = application.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
        }
        // Only the provider client is shared: each call still builds a new DefaultLocalAddressBook
        // and ExportContactResolver for the account.
        return new DefaultLocalAddressBook(account, contactsProvider, new ExportContactResolver(account));
    }

    @Provides
    ContactDataSource.Factory contactDataSourceFactory() {
        return account -> new ContactDataSource(application);
    }

    @Provides
    ContactSyncer.Factory contactSyncerFactory(lv.inbox.v2.rest.ServiceBuilder.Factory serviceBuilderFactory, LocalAddressBook.Factory addressBooks) {
        // The syncer gets a MailApiService built for this user through the v2 builder, and the
        // import address book of the user's Account.
        return (user, syncResult) -> new ContactSyncer(user, syncResult, serviceBuilderFactory.create(user).build(MailApiService.class),
                addressBooks.createForImport(user.getAccount()));
    }

    @Provides
    @Singleton
    ContactObservingImporter contactObservingImporter() {
        return new ContactObservingImporter(application);
    }

    @Provides
    @Singleton
    SyncPermissions syncPermissions() {
        return new SyncPermissions();
    }

    @Provides
    CaldavFacadeInterface.Factory caldavFacadeFactory(OkHttpClient client, AuthenticationHelper authenticationHelper, AppConf appConf) {
        // The facade is built on the shared plain client, not on the message-cache client.
        return (account, provider) -> new CaldavFacade(client, authenticationHelper, appConf, account);
    }

    @Provides
    @Singleton
    Logger logger() {
        return new Logger();
    }

    @Provides
    UserPrefs.Factory userPrefsFactory() {
        // Each call makes a UserPrefs for the given account.
        return account -> new UserPrefs(application, account);
    }

    @Provides
    NotificationRegistrant.Factory notificationRegistrantFactory(ServiceBuilder.Factory serviceBuilderFactory, AppConf appConf) {
        // Registration talks to MailApiService on the mapi endpoint through the v1 builder, for
        // the given account.
        return account -> new NotificationRegistrant(application, account,
                serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class));
    }

    @Provides
    UserDataSyncer.Factory userDataSyncerFactory(lv.inbox.v2.rest.ServiceBuilder.Factory serviceBuilderFactory, FolderSync folderSync) {
        // FolderSync is @Singleton, so every user's UserDataSyncer shares that one instance.
        return user -> new UserDataSyncer(user, serviceBuilderFactory.create(user).build(MailApiService.class), folderSync);
    }

    @Provides
    SpamFolderActions.Factory spamFolderActionsFactory(AppConf appConf, ServiceBuilder.Factory serviceBuilderFactory, RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
        // AppConf, the builder factory and the envelope source factory are bound now; the
        // activity, account, folder name and row id come from each create call.
        return (activity, account, folderName, rowId) -> new SpamFolderActions(appConf, serviceBuilderFactory, rxenvelopeDatasource, activity, account, folderName, rowId);
    }

    @Provides
    UnsubscribeAction.Factory unsubscribeActionFactory(AppConf appConf, ServiceBuilder.Factory serviceBuilderFactory, RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
        return (activity, account, folderName, rowId) -> new UnsubscribeAction(appConf, serviceBuilderFactory, rxenvelopeDatasource, activity, account, folderName, rowId);
    }

    @Provides
    FolderActionDispatch.Factory folderActionDispatchFactory(SpamFolderActions.Factory spamFolderActions, UnsubscribeAction.Factory unsubscribeAction) {
        // One FolderActionDispatch is built per provision, and its create method reference is the
        // factory, so all calls on that factory go through the same dispatcher.
        return new FolderActionDispatch(spamFolderActions, unsubscribeAction)::create;
    }
}
