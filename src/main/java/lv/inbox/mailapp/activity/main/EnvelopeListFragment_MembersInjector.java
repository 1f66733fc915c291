/*
 * Fills the dependency fields of an EnvelopeListFragment from twelve javax.inject providers. The
 * constructor or the create factory stores the providers once. Later, injectMembers asks each
 * provider for a value and hands it to a static setter that writes the matching fragment field.
 * Prefs, AppConf and AuthenticationHelper are written twice: first through
 * InboxFragment_MembersInjector, then through this class's own setters, with a new get() call each
 * time. The static setters can also be called on their own to set a single field.
 */
package lv.inbox.mailapp.activity.main;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.FolderViewModel;

/**
 * Holds no state besides the providers, so one instance can inject any number of fragments,
 * calling get() on every provider again for each injection.
 */
public final class EnvelopeListFragment_MembersInjector implements MembersInjector<EnvelopeListFragment> {
  /**
   * Each field keeps the provider for one fragment dependency; values are taken from it only
   * inside injectMembers, never when this injector is built.
   */
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider;

  private final Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider;

  private final Provider<RXOpLogDataSource.Factory> oplogFactoryProvider;

  private final Provider<MailSyncRequester> syncRequesterProvider;

  private final Provider<AvatarProvider> avatarProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<RXOutboxDataSource> outboxDataSourceProvider;

  private final Provider<FolderViewModel.JFactory> folderViewModelProvider;

  private final Provider<FolderActionDispatch.Factory> folderActionsProvider;

  /**
   * Stores the twelve providers as given without calling any of them, so nothing is resolved until
   * injectMembers runs.
   */
  public EnvelopeListFragment_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider, Provider<AvatarProvider> avatarProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<RXOutboxDataSource> outboxDataSourceProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.rxenvelopeFactoryProvider = rxenvelopeFactoryProvider;
    this.envelopeFactoryProvider = envelopeFactoryProvider;
    this.oplogFactoryProvider = oplogFactoryProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.avatarProvider = avatarProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.outboxDataSourceProvider = outboxDataSourceProvider;
    this.folderViewModelProvider = folderViewModelProvider;
    this.folderActionsProvider = folderActionsProvider;
  }

  /**
   * Static entry point that returns a new injector over the same twelve providers; it keeps no
   * cache, so two calls yield two separate injectors.
   */
  public static MembersInjector<EnvelopeListFragment> create(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider, Provider<AvatarProvider> avatarProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<RXOutboxDataSource> outboxDataSourceProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider) {
    return new EnvelopeListFragment_MembersInjector(prefsProvider, appConfProvider, authenticationHelperProvider, rxenvelopeFactoryProvider, envelopeFactoryProvider, oplogFactoryProvider, syncRequesterProvider, avatarProvider, serviceBuilderFactoryProvider, outboxDataSourceProvider, folderViewModelProvider, folderActionsProvider);
  }

  /**
   * Injects in a fixed order: the three fields shared with InboxFragment first, then all twelve
   * fields of this fragment.
   */
  @Override
  public void injectMembers(EnvelopeListFragment instance) {
    // These three calls fill the fields through the InboxFragment setters; the next three calls
    // read the same providers again, so prefs, appConf and authenticationHelper each see two get()
    // calls per injection.
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    // The remaining nine dependencies are each read once; a provider that throws here ends
    // injectMembers and leaves every later field unset.
    injectRxenvelopeFactory(instance, rxenvelopeFactoryProvider.get());
    injectEnvelopeFactory(instance, envelopeFactoryProvider.get());
    injectOplogFactory(instance, oplogFactoryProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
    injectAvatarProvider(instance, avatarProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectOutboxDataSource(instance, outboxDataSourceProvider.get());
    injectFolderViewModel(instance, folderViewModelProvider.get());
    injectFolderActions(instance, folderActionsProvider.get());
  }

  /**
   * Writes the field directly, so EnvelopeListFragment.prefs must be visible from this package;
   * the value is stored as given, with no null check.
   */
  public static void injectPrefs(EnvelopeListFragment instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAppConf(EnvelopeListFragment instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectAuthenticationHelper(EnvelopeListFragment instance,
      AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectRxenvelopeFactory(EnvelopeListFragment instance,
      RXEnvelopeDataSource.Factory rxenvelopeFactory) {
    instance.rxenvelopeFactory = rxenvelopeFactory;
  }

  public static void injectEnvelopeFactory(EnvelopeListFragment instance,
      EnvelopeDataSource.Factory envelopeFactory) {
    instance.envelopeFactory = envelopeFactory;
  }

  public static void injectOplogFactory(EnvelopeListFragment instance,
      RXOpLogDataSource.Factory oplogFactory) {
    instance.oplogFactory = oplogFactory;
  }

  public static void injectSyncRequester(EnvelopeListFragment instance,
      MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  public static void injectAvatarProvider(EnvelopeListFragment instance,
      AvatarProvider avatarProvider) {
    instance.avatarProvider = avatarProvider;
  }

  public static void injectServiceBuilderFactory(EnvelopeListFragment instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  /**
   * Stores the RXOutboxDataSource object itself, unlike the setters on either side, which take
   * factories.
   */
  public static void injectOutboxDataSource(EnvelopeListFragment instance,
      RXOutboxDataSource outboxDataSource) {
    instance.outboxDataSource = outboxDataSource;
  }

  public static void injectFolderViewModel(EnvelopeListFragment instance,
      FolderViewModel.JFactory folderViewModel) {
    instance.folderViewModel = folderViewModel;
  }

  public static void injectFolderActions(EnvelopeListFragment instance,
      FolderActionDispatch.Factory folderActions) {
    // Last setter in the injection order; once it returns, every field listed in injectMembers
    // holds the value its provider gave.
    instance.folderActions = folderActions;
  }
}
