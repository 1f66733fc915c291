/*
 * Sets six @Inject fields of CalendarSyncAdapter, from AppConf and AccountManager through to
 * SyncPermissions, using one Provider per field. injectMembers takes each value from its provider
 * at call time and assigns it through a static setter. Each setter can also set a single field on
 * its own. Here the ServiceBuilder type is the one from lv.inbox.mailapp.rest.retrofit, the same
 * type the contacts service holds in its serviceFactory field.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.log.Logger;

public final class CalendarSyncAdapter_MembersInjector
    implements MembersInjector<CalendarSyncAdapter> {
  private final Provider<AppConf> appConfProvider;
  /**
   * AccountManager also comes through a provider, so the adapter receives whatever instance the
   * binding supplies rather than fetching one itself.
   */
  private final Provider<AccountManager> accountManagerProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider;
  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;
  private final Provider<SyncPermissions> permissionsProvider;

  public CalendarSyncAdapter_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<Logger> loggerProvider,
      Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<SyncPermissions> permissionsProvider) {
    this.appConfProvider = appConfProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.loggerProvider = loggerProvider;
    this.caldavFacadeFactoryProvider = caldavFacadeFactoryProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.permissionsProvider = permissionsProvider;
  }

  public static MembersInjector<CalendarSyncAdapter> create(
      Provider<AppConf> appConfProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<Logger> loggerProvider,
      Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<SyncPermissions> permissionsProvider) {
    // Equivalent to the constructor; it lets callers hold the injector through the MembersInjector
    // interface only.
    return new CalendarSyncAdapter_MembersInjector(appConfProvider, accountManagerProvider, loggerProvider, caldavFacadeFactoryProvider, serviceBuilderFactoryProvider, permissionsProvider);
  }

  @Override
  public void injectMembers(CalendarSyncAdapter instance) {
    // Each provider is called once per injection, in the constructor's parameter order; if one
    // throws, the fields that follow remain unset.
    injectAppConf(instance, appConfProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectLogger(instance, loggerProvider.get());
    injectCaldavFacadeFactory(instance, caldavFacadeFactoryProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectPermissions(instance, permissionsProvider.get());
  }

  /**
   * Direct field writes mean CalendarSyncAdapter's fields cannot be private; the value, null
   * included, is stored as given.
   */
  public static void injectAppConf(CalendarSyncAdapter instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectAccountManager(CalendarSyncAdapter instance,
      AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectLogger(CalendarSyncAdapter instance, Logger logger) {
    instance.logger = logger;
  }

  public static void injectCaldavFacadeFactory(CalendarSyncAdapter instance,
      CaldavFacadeInterface.Factory caldavFacadeFactory) {
    instance.caldavFacadeFactory = caldavFacadeFactory;
  }

  public static void injectServiceBuilderFactory(CalendarSyncAdapter instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectPermissions(CalendarSyncAdapter instance, SyncPermissions permissions) {
    instance.permissions = permissions;
  }
}
