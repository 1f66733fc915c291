/*
 * Wires the app's object graph from one MailAppModule. The constructor turns each module method
 * into a Provider; those wrapped in singleton create their instance on the first get and return it
 * every time after, while the rest call the module anew on each get. Providers read other
 * providers only inside their lambdas, so dependencies resolve at first use. The inject methods
 * then fill fields or setters on objects the framework creates, either directly or through
 * MembersInjector objects built once in the constructor. A component comes only from Builder,
 * which insists on a module.
 */
package lv.inbox.mailapp;

import android.accounts.AccountManager;
import android.app.Application;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.InboxAccountAuthenticatorActivity;
import lv.inbox.auth.InboxAccountAuthenticatorActivity_MembersInjector;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment_MembersInjector;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.activity.message.MessageFragment_MembersInjector;
import lv.inbox.mailapp.activity.message.MessageSourceActivity;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.activity.message.action.SpamFolderActions;
import lv.inbox.mailapp.activity.message.action.UnsubscribeAction;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.notification.MailMessagingService;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.notification.ReplyIntentService;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.IdentityApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.sync.ContactObservingImporter;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService_MembersInjector;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter_MembersInjector;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.sync.contacts.ContactSyncer;
import lv.inbox.v2.sync.userdata.UserDataSyncer;
import okhttp3.OkHttpClient;

/**
 * Written by hand in the form Dagger generates (this build runs no dagger-compiler): each binding's
 * provider is made once; a @Singleton binding's provider hands out one shared instance.
 */
public final class DaggerMailAppComponent implements MailAppComponent {
  private final Provider<Prefs> prefsProvider;
  private final Provider<AppConf> appConfProvider;
  /**
   * Despite the field name, get returns an AvatarProvider instance, the one shared by MainActivity
   * and the envelope list injector.
   */
  private final Provider<AvatarProvider> avatarProvider;
  private final Provider<Application> applicationProvider;
  private final Provider<AccountManager> accountManagerProvider;
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<AuthenticationHelper> authenticationHelperProvider;
  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;
  private final Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider;
  private final Provider<IdentityApiService.Factory> identityApiServiceFactoryProvider;
  private final Provider<UriDownloader.Factory> uriDownloaderFactoryProvider;
  /**
   * Fully qualified because a second ServiceBuilder class, from the v2 rest package, sits beside
   * the imported one; the two factories are separate bindings.
   */
  private final Provider<lv.inbox.v2.rest.ServiceBuilder.Factory> v2ServiceBuilderFactoryProvider;
  private final Provider<EnvelopeDataSource.Factory> envelopeDataSourceFactoryProvider;
  private final Provider<RXEnvelopeDataSource.Factory> rxEnvelopeDataSourceFactoryProvider;
  private final Provider<RXOpLogDataSource.Factory> rxOpLogDataSourceFactoryProvider;
  private final Provider<RXOutboxDataSource> rxOutboxDataSourceProvider;
  private final Provider<MailSyncRequester> mailSyncRequesterProvider;
  private final Provider<FolderSync> folderSyncProvider;
  private final Provider<FolderViewModel.JFactory> folderViewModelFactoryProvider;
  private final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider;
  private final Provider<ContactDataSource.Factory> contactDataSourceFactoryProvider;
  private final Provider<ContactSyncer.Factory> contactSyncerFactoryProvider;
  private final Provider<ContactObservingImporter> contactObservingImporterProvider;
  /**
   * MembersInjector fields are built once from providers and reused for every instance the
   * matching inject method receives.
   */
  private final MembersInjector<ContactsSyncAdapterService> contactsSyncAdapterServiceMembersInjector;
  private final Provider<SyncPermissions> syncPermissionsProvider;
  private final Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider;
  private final Provider<Logger> loggerProvider;
  private final MembersInjector<CalendarSyncAdapter> calendarSyncAdapterMembersInjector;
  private final Provider<UserPrefs.Factory> userPrefsFactoryProvider;
  private final Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider;
  private final Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider;
  private final MembersInjector<InboxAccountAuthenticatorActivity> inboxAccountAuthenticatorActivityMembersInjector;
  private final Provider<SpamFolderActions.Factory> spamFolderActionsFactoryProvider;
  private final Provider<UnsubscribeAction.Factory> unsubscribeActionFactoryProvider;
  private final Provider<FolderActionDispatch.Factory> folderActionDispatchFactoryProvider;
  private final MembersInjector<EnvelopeListFragment> envelopeListFragmentMembersInjector;
  private final MembersInjector<MessageFragment> messageFragmentMembersInjector;

  /**
   * Assignment order matters: every lambda or create call names only providers assigned above it,
   * as Java requires for final fields read by simple name inside the constructor.
   */
  private DaggerMailAppComponent(MailAppModule module) {
    // Wrapped in singleton, so module.prefs() runs on the first get only and every caller shares
    // that Prefs.
    this.prefsProvider = singleton(module::prefs);
    this.appConfProvider = singleton(module::appConf);
    this.avatarProvider = singleton(module::avatarProvider);
    // Not wrapped: every get calls module.application() again; whether that yields one object
    // depends on the module.
    this.applicationProvider = module::application;
    // Likewise unscoped; the AccountManager handed out is whatever module.accountManager() returns
    // at each get.
    this.accountManagerProvider = module::accountManager;
    // One client is shared by all bindings below that take an OkHttpClient.
    this.okHttpClientProvider = singleton(module::okHttpClient);
    // Must stay a singleton: AuthenticationHelper keeps cachedAccount and synchronizes token and
    // refresh on itself, so only a shared instance makes concurrent refreshes wait on one lock and
    // reuse the token another call just stored.
    this.authenticationHelperProvider = singleton(() -> module.authenticationHelper(
        accountManagerProvider.get(), appConfProvider.get(), prefsProvider.get(), okHttpClientProvider.get()));
    // Unscoped: each get builds a fresh ServiceBuilder.Factory, though all of them share the one
    // client and helper.
    this.serviceBuilderFactoryProvider = () -> module.serviceBuilderFactory(okHttpClientProvider.get(), authenticationHelperProvider.get());
    // Singleton, so every MessageFragment injection reuses one cached-message factory.
    this.cachedMessageApiServiceFactoryProvider = singleton(() -> module.cachedMessageApiServiceFactory(
        okHttpClientProvider.get(), authenticationHelperProvider.get(), appConfProvider.get()));
    // Each get builds a new identity factory on top of a new ServiceBuilder.Factory from the
    // provider above.
    this.identityApiServiceFactoryProvider = () -> module.identityApiServiceFactory(serviceBuilderFactoryProvider.get(), appConfProvider.get());
    this.uriDownloaderFactoryProvider = module::uriDownloaderFactory;
    // Takes no AuthenticationHelper, unlike serviceBuilderFactory; it gets only the client and the
    // config.
    this.v2ServiceBuilderFactoryProvider = () -> module.v2ServiceBuilderFactory(okHttpClientProvider.get(), appConfProvider.get());
    this.envelopeDataSourceFactoryProvider = module::envelopeDataSourceFactory;
    this.rxEnvelopeDataSourceFactoryProvider = module::rxEnvelopeDataSourceFactory;
    this.rxOpLogDataSourceFactoryProvider = () -> module.rxOpLogDataSourceFactory(appConfProvider.get());
    this.rxOutboxDataSourceProvider = singleton(module::rxOutboxDataSource);
    // The outbox source and the sync requester are singletons, so every injected fragment or
    // activity talks to the same instance.
    this.mailSyncRequesterProvider = singleton(module::mailSyncRequester);
    // One FolderSync is shared by MailSyncAdapter, FolderViewModel, MainActivity, ComposeFragment
    // and every user-data syncer factory.
    this.folderSyncProvider = singleton(() -> module.folderSync(appConfProvider.get()));
    this.folderViewModelFactoryProvider = module::folderViewModelFactory;
    this.localAddressBookFactoryProvider = module::localAddressBookFactory;
    this.contactDataSourceFactoryProvider = module::contactDataSourceFactory;
    // Combines the v2 service factory and the local address book factory, both created anew on
    // each get.
    this.contactSyncerFactoryProvider = () -> module.contactSyncerFactory(v2ServiceBuilderFactoryProvider.get(), localAddressBookFactoryProvider.get());
    this.contactObservingImporterProvider = singleton(module::contactObservingImporter);
    // create is handed providers, not values, so no get runs while the component is built.
    this.contactsSyncAdapterServiceMembersInjector = ContactsSyncAdapterService_MembersInjector.create(appConfProvider,
        contactSyncerFactoryProvider, v2ServiceBuilderFactoryProvider, localAddressBookFactoryProvider,
        contactObservingImporterProvider, serviceBuilderFactoryProvider);
    // One SyncPermissions instance is shared by the calendar sync adapter and sign-in activity
    // injectors.
    this.syncPermissionsProvider = singleton(module::syncPermissions);
    // Unscoped: a new caldav factory per get, each with the shared client and helper.
    this.caldavFacadeFactoryProvider = () -> module.caldavFacadeFactory(
        okHttpClientProvider.get(), authenticationHelperProvider.get(), appConfProvider.get());
    this.loggerProvider = singleton(module::logger);
    // The calendar adapter takes six providers, mixing singletons (config, logger, permissions)
    // with unscoped ones (account manager, caldav and service builder factories).
    this.calendarSyncAdapterMembersInjector = CalendarSyncAdapter_MembersInjector.create(appConfProvider,
        accountManagerProvider, loggerProvider, caldavFacadeFactoryProvider, serviceBuilderFactoryProvider, syncPermissionsProvider);
    this.userPrefsFactoryProvider = module::userPrefsFactory;
    // Each get builds a new registrant factory over a new ServiceBuilder.Factory.
    this.notificationRegistrantFactoryProvider = () -> module.notificationRegistrantFactory(serviceBuilderFactoryProvider.get(), appConfProvider.get());
    // Pairs a fresh v2 service factory with the shared FolderSync.
    this.userDataSyncerFactoryProvider = () -> module.userDataSyncerFactory(v2ServiceBuilderFactoryProvider.get(), folderSyncProvider.get());
    // Ten providers go in, so one sign-in activity injection draws on config, accounts, the push
    // registrant, permissions, caldav, contacts and user-data bindings.
    this.inboxAccountAuthenticatorActivityMembersInjector = InboxAccountAuthenticatorActivity_MembersInjector.create(prefsProvider,
        accountManagerProvider, appConfProvider, serviceBuilderFactoryProvider, notificationRegistrantFactoryProvider,
        userPrefsFactoryProvider, syncPermissionsProvider, caldavFacadeFactoryProvider, localAddressBookFactoryProvider,
        userDataSyncerFactoryProvider);
    // Spam and unsubscribe factories take the same three dependencies; each get makes a new
    // service builder factory and envelope source factory and reuses the config.
    this.spamFolderActionsFactoryProvider = () -> module.spamFolderActionsFactory(
        appConfProvider.get(), serviceBuilderFactoryProvider.get(), rxEnvelopeDataSourceFactoryProvider.get());
    this.unsubscribeActionFactoryProvider = () -> module.unsubscribeActionFactory(
        appConfProvider.get(), serviceBuilderFactoryProvider.get(), rxEnvelopeDataSourceFactoryProvider.get());
    // One dispatch factory get fans out into a new spam factory and a new unsubscribe factory,
    // each building its own ServiceBuilder.Factory and envelope source factory.
    this.folderActionDispatchFactoryProvider = () -> module.folderActionDispatchFactory(
        spamFolderActionsFactoryProvider.get(), unsubscribeActionFactoryProvider.get());
    // Twelve providers, the most of any injector here; the envelope list receives the singleton
    // helper, sync requester, outbox source and avatar provider along with unscoped factories.
    this.envelopeListFragmentMembersInjector = EnvelopeListFragment_MembersInjector.create(prefsProvider, appConfProvider,
        authenticationHelperProvider, rxEnvelopeDataSourceFactoryProvider, envelopeDataSourceFactoryProvider,
        rxOpLogDataSourceFactoryProvider, mailSyncRequesterProvider, avatarProvider, serviceBuilderFactoryProvider,
        rxOutboxDataSourceProvider, folderViewModelFactoryProvider, folderActionDispatchFactoryProvider);
    // Besides the shared helper it receives the OkHttpClient itself and the singleton
    // cached-message factory.
    this.messageFragmentMembersInjector = MessageFragment_MembersInjector.create(prefsProvider, appConfProvider,
        authenticationHelperProvider, uriDownloaderFactoryProvider, serviceBuilderFactoryProvider,
        cachedMessageApiServiceFactoryProvider, rxEnvelopeDataSourceFactoryProvider, folderActionDispatchFactoryProvider,
        okHttpClientProvider);
  }

  /**
   * The only way to get a component, since the constructor is private.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * DoubleCheck.provider calls the wrapped provider at most once, even under concurrent get calls,
   * and returns the stored result from then on.
   */
  private static <T> Provider<T> singleton(Provider<T> provider) {
    return DoubleCheck.provider(provider);
  }

  @Override
  public Prefs prefs() {
    // Returns the one Prefs instance the singleton provider keeps.
    return prefsProvider.get();
  }

  @Override
  public AuthenticationHelper authenticationHelper() {
    // AccountAuthenticatorService reaches the helper this way, and every caller gets the same
    // instance.
    return authenticationHelperProvider.get();
  }

  @Override
  public void inject(InboxAccountAuthenticatorActivity instance) {
    // Delegates to the injector built in the constructor, so no providers are looked up here.
    inboxAccountAuthenticatorActivityMembersInjector.injectMembers(instance);
  }

  @Override
  public void inject(MailSyncAdapter instance) {
    // These fields are written directly, so they must be visible to this package; each adapter
    // gets a new ServiceBuilder.Factory.
    instance.appConf = appConfProvider.get();
    instance.serviceBuilderFactory = serviceBuilderFactoryProvider.get();
    instance.folderSync = folderSyncProvider.get();
  }

  @Override
  public void inject(FolderViewModel instance) {
    // FolderViewModel is filled through setters; it gets the shared FolderSync and sync requester
    // but its own ServiceBuilder.Factory.
    instance.setFolderSync(folderSyncProvider.get());
    instance.setAppConf(appConfProvider.get());
    instance.setServiceBuilderFactory(serviceBuilderFactoryProvider.get());
    instance.setSyncRequester(mailSyncRequesterProvider.get());
  }

  @Override
  public void inject(ContactsSyncAdapterService instance) {
    contactsSyncAdapterServiceMembersInjector.injectMembers(instance);
  }

  @Override
  public void inject(ContactManageService instance) {
    // Only the address book factory is injected, a new one per call.
    instance.localAddressBookFactory = localAddressBookFactoryProvider.get();
  }

  @Override
  public void inject(MessageUtils instance) {
  }

  @Override
  public void inject(ReplyMessageCancelIntent instance) {
    instance.appConf = appConfProvider.get();
    // Each call hands over a new envelope source factory, while the config is shared.
    instance.rxenvelopeDatasource = rxEnvelopeDataSourceFactoryProvider.get();
  }

  @Override
  public void inject(ReplyIntentService instance) {
    instance.rxenvelopeDatasource = rxEnvelopeDataSourceFactoryProvider.get();
    instance.appConf = appConfProvider.get();
  }

  @Override
  public void inject(MailMessagingService instance) {
    instance.appConf = appConfProvider.get();
    instance.serviceBuilderFactory = serviceBuilderFactoryProvider.get();
    // The registrant factory built here sits on its own ServiceBuilder.Factory, separate from the
    // one assigned just above.
    instance.notificationRegistrantFactory = notificationRegistrantFactoryProvider.get();
  }

  @Override
  public void inject(CalendarSyncAdapter instance) {
    calendarSyncAdapterMembersInjector.injectMembers(instance);
  }

  @Override
  public void inject(MainActivity instance) {
    // MainActivity gets seven values at once; all but the account manager and the service builder
    // factory are singletons, so it shares them with other injected screens.
    instance.accountManager = accountManagerProvider.get();
    instance.appConf = appConfProvider.get();
    instance.prefs = prefsProvider.get();
    instance.folderSync = folderSyncProvider.get();
    instance.syncRequester = mailSyncRequesterProvider.get();
    instance.serviceBuilderFactory = serviceBuilderFactoryProvider.get();
    instance.avatarProvider = avatarProvider.get();
  }

  @Override
  public void inject(EnvelopeListFragment instance) {
    envelopeListFragmentMembersInjector.injectMembers(instance);
  }

  @Override
  public void inject(FolderListFragment instance) {
    // The three common fields go through InboxFragment_MembersInjector's static methods; the
    // fragment's own needs go through its setters.
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    instance.setAm(accountManagerProvider.get());
    instance.setApplication(applicationProvider.get());
    instance.setSyncRequester(mailSyncRequesterProvider.get());
  }

  @Override
  public void inject(ComposeFragment instance) {
    // Same three common fields as the folder list, then five direct field writes, including a new
    // identity factory built on its own ServiceBuilder.Factory.
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    instance.contactDataSourceFactory = contactDataSourceFactoryProvider.get();
    instance.identityApiServiceFactory = identityApiServiceFactoryProvider.get();
    instance.serviceBuilderFactory = serviceBuilderFactoryProvider.get();
    instance.folderSync = folderSyncProvider.get();
    instance.localAddressBookFactory = localAddressBookFactoryProvider.get();
  }

  @Override
  public void inject(FolderSettingsActivity instance) {
    instance.setServiceBuilderFactory(serviceBuilderFactoryProvider.get());
    instance.setAppConf(appConfProvider.get());
  }

  @Override
  public void inject(MessageActivity instance) {
    instance.appConf = appConfProvider.get();
    // Three data source factories, each new per call, since none of their providers is a
    // singleton.
    instance.envelopeFactory = envelopeDataSourceFactoryProvider.get();
    instance.rxenvelopeFactory = rxEnvelopeDataSourceFactoryProvider.get();
    instance.oplogFactory = rxOpLogDataSourceFactoryProvider.get();
  }

  @Override
  public void inject(MessageFragment instance) {
    messageFragmentMembersInjector.injectMembers(instance);
  }

  @Override
  public void inject(MessageSourceActivity instance) {
    instance.appConf = appConfProvider.get();
    instance.serviceBuilderFactory = serviceBuilderFactoryProvider.get();
  }

  public static final class Builder {
    private MailAppModule mailAppModule;

    private Builder() {
    }

    public Builder mailAppModule(MailAppModule mailAppModule) {
      // A null module fails here with NullPointerException rather than later in build.
      this.mailAppModule = Preconditions.checkNotNull(mailAppModule);
      return this;
    }

    public MailAppComponent build() {
      // Throws IllegalStateException when mailAppModule was never called.
      Preconditions.checkBuilderRequirement(mailAppModule, MailAppModule.class);
      // Every build yields a new component with its own singleton instances, so two components
      // would hold two Prefs, two helpers and two clients.
      return new DaggerMailAppComponent(mailAppModule);
    }
  }
}
