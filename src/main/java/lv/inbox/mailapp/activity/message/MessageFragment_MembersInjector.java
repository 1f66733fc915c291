/*
 * Fills the dependency fields of a MessageFragment from nine javax.inject providers. The
 * constructor or the create factory stores the providers. Later, injectMembers takes one value
 * from each and assigns it through a static setter. Prefs, AppConf and AuthenticationHelper are
 * written only through InboxFragment_MembersInjector, with a single get() call each. The other six
 * fields have setters in this class, which can also be called on their own.
 */
package lv.inbox.mailapp.activity.message;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;

import okhttp3.OkHttpClient;

/**
 * Keeps only the providers, so one injector can serve many MessageFragment instances, calling
 * get() again for each one.
 */
public final class MessageFragment_MembersInjector implements MembersInjector<MessageFragment> {
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<UriDownloader.Factory> urlDownloaderFactoryProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider;

  private final Provider<FolderActionDispatch.Factory> folderActionsProvider;

  /**
   * Supplies an OkHttpClient instance, which is stored in the fragment field okHttpClientBuilder.
   */
  private final Provider<OkHttpClient> okHttpClientBuilderProvider;

  /**
   * Stores the nine providers without calling them; nothing is resolved until injectMembers runs.
   */
  public MessageFragment_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<UriDownloader.Factory> urlDownloaderFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider,
      Provider<OkHttpClient> okHttpClientBuilderProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.urlDownloaderFactoryProvider = urlDownloaderFactoryProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.cachedMessageApiServiceFactoryProvider = cachedMessageApiServiceFactoryProvider;
    this.rxenvelopeDatasourceProvider = rxenvelopeDatasourceProvider;
    this.folderActionsProvider = folderActionsProvider;
    this.okHttpClientBuilderProvider = okHttpClientBuilderProvider;
  }

  /**
   * Static entry point that returns a new injector over the given providers; repeated calls build
   * separate injectors.
   */
  public static MembersInjector<MessageFragment> create(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<UriDownloader.Factory> urlDownloaderFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider,
      Provider<OkHttpClient> okHttpClientBuilderProvider) {
    return new MessageFragment_MembersInjector(prefsProvider, appConfProvider, authenticationHelperProvider, urlDownloaderFactoryProvider, serviceBuilderFactoryProvider, cachedMessageApiServiceFactoryProvider, rxenvelopeDatasourceProvider, folderActionsProvider, okHttpClientBuilderProvider);
  }

  /**
   * Sets the three shared fields before the six fields of MessageFragment, with one get() per
   * provider.
   */
  @Override
  public void injectMembers(MessageFragment instance) {
    // Unlike the EnvelopeListFragment injector, these three values are not set a second time
    // through setters of this class.
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    // If a provider throws, the exception leaves injectMembers and the fields after that point
    // stay unset.
    injectUrlDownloaderFactory(instance, urlDownloaderFactoryProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectCachedMessageApiServiceFactory(instance, cachedMessageApiServiceFactoryProvider.get());
    injectRxenvelopeDatasource(instance, rxenvelopeDatasourceProvider.get());
    injectFolderActions(instance, folderActionsProvider.get());
    injectOkHttpClientBuilder(instance, okHttpClientBuilderProvider.get());
  }

  /**
   * Assigns the field directly, so MessageFragment.urlDownloaderFactory must be visible from this
   * package; a null value is stored as is.
   */
  public static void injectUrlDownloaderFactory(MessageFragment instance,
      UriDownloader.Factory urlDownloaderFactory) {
    instance.urlDownloaderFactory = urlDownloaderFactory;
  }

  public static void injectServiceBuilderFactory(MessageFragment instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectCachedMessageApiServiceFactory(MessageFragment instance,
      CachedMessageApiService.Factory cachedMessageApiServiceFactory) {
    instance.cachedMessageApiServiceFactory = cachedMessageApiServiceFactory;
  }

  /**
   * Takes an RXEnvelopeDataSource.Factory and stores it in the fragment field
   * rxenvelopeDatasource.
   */
  public static void injectRxenvelopeDatasource(MessageFragment instance,
      RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
    instance.rxenvelopeDatasource = rxenvelopeDatasource;
  }

  public static void injectFolderActions(MessageFragment instance,
      FolderActionDispatch.Factory folderActions) {
    instance.folderActions = folderActions;
  }

  /**
   * Last step of injectMembers; afterwards all nine dependency fields hold the values their
   * providers gave.
   */
  public static void injectOkHttpClientBuilder(MessageFragment instance,
      OkHttpClient okHttpClientBuilder) {
    instance.okHttpClientBuilder = okHttpClientBuilder;
  }
}
