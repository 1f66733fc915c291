/*
 * Sets the six @Inject fields of ContactsSyncAdapterService from Dagger providers. injectMembers
 * asks each provider once per call, in a fixed order, and hands the value to a static setter that
 * assigns one public field. The setters can also be called alone to set a single field. The
 * service's onCreate asks the application component to inject it before it builds its sync
 * adapter, which reads these fields.
 */
package lv.inbox.mailapp.sync;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.rest.ServiceBuilder;
import lv.inbox.v2.sync.contacts.ContactSyncer;

public final class ContactsSyncAdapterService_MembersInjector
    implements MembersInjector<ContactsSyncAdapterService> {
  /**
   * Providers are kept rather than values, so each injectMembers call fetches anew; whether that
   * yields new or shared objects depends on the bindings.
   */
  private final Provider<AppConf> appConfProvider;
  private final Provider<ContactSyncer.Factory> contactSyncerFactoryProvider;
  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;
  private final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider;
  private final Provider<ContactObservingImporter> importerProvider;
  /**
   * Fully qualified because the imported ServiceBuilder is the one from lv.inbox.v2.rest; this
   * provider fills the service's serviceFactory, while serviceBuilderFactoryProvider fills
   * serviceBuilderFactory.
   */
  private final Provider<lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory> serviceFactoryProvider;

  public ContactsSyncAdapterService_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<ContactSyncer.Factory> contactSyncerFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
      Provider<ContactObservingImporter> importerProvider,
      Provider<lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory> serviceFactoryProvider) {
    this.appConfProvider = appConfProvider;
    this.contactSyncerFactoryProvider = contactSyncerFactoryProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.localAddressBookFactoryProvider = localAddressBookFactoryProvider;
    this.importerProvider = importerProvider;
    this.serviceFactoryProvider = serviceFactoryProvider;
  }

  /**
   * Equivalent to the constructor, but returns the injector typed only as MembersInjector.
   */
  public static MembersInjector<ContactsSyncAdapterService> create(
      Provider<AppConf> appConfProvider,
      Provider<ContactSyncer.Factory> contactSyncerFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
      Provider<ContactObservingImporter> importerProvider,
      Provider<lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory> serviceFactoryProvider) {
    return new ContactsSyncAdapterService_MembersInjector(appConfProvider, contactSyncerFactoryProvider, serviceBuilderFactoryProvider, localAddressBookFactoryProvider, importerProvider, serviceFactoryProvider);
  }

  @Override
  public void injectMembers(ContactsSyncAdapterService instance) {
    // Order follows the provider list, not the field order in the service; a provider that throws
    // leaves the fields after it unset.
    injectAppConf(instance, appConfProvider.get());
    injectContactSyncerFactory(instance, contactSyncerFactoryProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectLocalAddressBookFactory(instance, localAddressBookFactoryProvider.get());
    injectImporter(instance, importerProvider.get());
    injectServiceFactory(instance, serviceFactoryProvider.get());
  }

  /**
   * Assigns directly, so the field must stay non-private for code in this package to reach it; a
   * null value is stored without any check.
   */
  public static void injectAppConf(ContactsSyncAdapterService instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectContactSyncerFactory(ContactsSyncAdapterService instance,
      ContactSyncer.Factory contactSyncerFactory) {
    instance.contactSyncerFactory = contactSyncerFactory;
  }

  public static void injectServiceBuilderFactory(ContactsSyncAdapterService instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectLocalAddressBookFactory(ContactsSyncAdapterService instance,
      LocalAddressBook.Factory localAddressBookFactory) {
    instance.localAddressBookFactory = localAddressBookFactory;
  }

  public static void injectImporter(ContactsSyncAdapterService instance,
      ContactObservingImporter importer) {
    instance.importer = importer;
  }

  public static void injectServiceFactory(ContactsSyncAdapterService instance,
      lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory serviceFactory) {
    instance.serviceFactory = serviceFactory;
  }
}
