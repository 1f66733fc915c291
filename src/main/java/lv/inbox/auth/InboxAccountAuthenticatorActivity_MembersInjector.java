/*
 * Sets ten dependencies on an InboxAccountAuthenticatorActivity through Dagger's MembersInjector
 * interface. The static create method calls the constructor, which stores one Provider per
 * dependency. injectMembers then calls get on each provider in a fixed order and passes the value
 * to a matching static inject method, which writes it straight into a field of the activity. The
 * static inject methods can also be called on their own to set one field without touching the
 * rest. Each call to injectMembers asks every provider again and overwrites the earlier field
 * values.
 */
package lv.inbox.auth;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

public final class InboxAccountAuthenticatorActivity_MembersInjector implements MembersInjector<InboxAccountAuthenticatorActivity> {
  /**
   * Providers are only asked for values inside injectMembers, so whether an injection gets a new
   * object or a shared one depends on how each provider is bound, not on this class.
   */
  public final Provider<Prefs> prefsProvider;

  public final Provider<AccountManager> accountManagerProvider;

  public final Provider<AppConf> appConfProvider;

  public final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  public final Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider;

  public final Provider<UserPrefs.Factory> userPrefsFactoryProvider;

  public final Provider<SyncPermissions> permissionsProvider;

  public final Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider;

  public final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider;

  public final Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider;

  /**
   * The providers are stored without null checks; a null provider only fails, with a
   * NullPointerException, when injectMembers reaches its get call.
   */
  public InboxAccountAuthenticatorActivity_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AccountManager> accountManagerProvider, Provider<AppConf> appConfProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<UserPrefs.Factory> userPrefsFactoryProvider,
      Provider<SyncPermissions> permissionsProvider,
      Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider,
      Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
      Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {
    this.prefsProvider = prefsProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.appConfProvider = appConfProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.notificationRegistrantFactoryProvider = notificationRegistrantFactoryProvider;
    this.userPrefsFactoryProvider = userPrefsFactoryProvider;
    this.permissionsProvider = permissionsProvider;
    this.caldavFacadeFactoryProvider = caldavFacadeFactoryProvider;
    this.localAddressBookFactoryProvider = localAddressBookFactoryProvider;
    this.userDataSyncerFactoryProvider = userDataSyncerFactoryProvider;
  }

  /**
   * No caching happens here: each call builds a new injector around the given providers, and
   * callers only see it through the MembersInjector interface.
   */
  public static MembersInjector<InboxAccountAuthenticatorActivity> create(
      Provider<Prefs> prefsProvider, Provider<AccountManager> accountManagerProvider,
      Provider<AppConf> appConfProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<UserPrefs.Factory> userPrefsFactoryProvider,
      Provider<SyncPermissions> permissionsProvider,
      Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider,
      Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
      Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {
    return new InboxAccountAuthenticatorActivity_MembersInjector(prefsProvider, accountManagerProvider, appConfProvider, serviceBuilderFactoryProvider, notificationRegistrantFactoryProvider, userPrefsFactoryProvider, permissionsProvider, caldavFacadeFactoryProvider, localAddressBookFactoryProvider, userDataSyncerFactoryProvider);
  }

  /**
   * The calls below run in a fixed order. If one provider throws, the fields set before it keep
   * their new values and the fields after it keep whatever they held before.
   */
  @Override
  public void injectMembers(InboxAccountAuthenticatorActivity instance) {
    injectPrefs(instance, prefsProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectNotificationRegistrantFactory(instance, notificationRegistrantFactoryProvider.get());
    injectUserPrefsFactory(instance, userPrefsFactoryProvider.get());
    injectPermissions(instance, permissionsProvider.get());
    injectCaldavFacadeFactory(instance, caldavFacadeFactoryProvider.get());
    injectLocalAddressBookFactory(instance, localAddressBookFactoryProvider.get());
    injectUserDataSyncerFactory(instance, userDataSyncerFactoryProvider.get());
  }

  /**
   * Each static inject method assigns exactly one field of the activity and ignores the other
   * nine, so the field must be reachable from this package.
   */
  public static void injectPrefs(InboxAccountAuthenticatorActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAccountManager(InboxAccountAuthenticatorActivity instance,
      AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectAppConf(InboxAccountAuthenticatorActivity instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectServiceBuilderFactory(InboxAccountAuthenticatorActivity instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectNotificationRegistrantFactory(
      InboxAccountAuthenticatorActivity instance,
      NotificationRegistrant.Factory notificationRegistrantFactory) {
    instance.notificationRegistrantFactory = notificationRegistrantFactory;
  }

  public static void injectUserPrefsFactory(InboxAccountAuthenticatorActivity instance,
      UserPrefs.Factory userPrefsFactory) {
    instance.userPrefsFactory = userPrefsFactory;
  }

  /**
   * The SyncPermissions value goes into the activity field named permissions, even though the
   * provider field here is named permissionsProvider.
   */
  public static void injectPermissions(InboxAccountAuthenticatorActivity instance,
      SyncPermissions permissions) {
    instance.permissions = permissions;
  }

  public static void injectCaldavFacadeFactory(InboxAccountAuthenticatorActivity instance,
      CaldavFacadeInterface.Factory caldavFacadeFactory) {
    instance.caldavFacadeFactory = caldavFacadeFactory;
  }

  public static void injectLocalAddressBookFactory(InboxAccountAuthenticatorActivity instance,
      LocalAddressBook.Factory localAddressBookFactory) {
    instance.localAddressBookFactory = localAddressBookFactory;
  }

  public static void injectUserDataSyncerFactory(InboxAccountAuthenticatorActivity instance,
      UserDataSyncer.Factory userDataSyncerFactory) {
    instance.userDataSyncerFactory = userDataSyncerFactory;
  }
}
