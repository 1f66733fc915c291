/*
 * Dagger members injector for InboxFragment: it keeps a Provider each for the authentication
 * helper, Prefs and AppConf, and injectMembers takes one value from each and assigns it straight
 * to the fragment's field. The static inject methods each do one assignment, so they can be called
 * without an instance of this class.
 */
package lv.inbox.mailapp.widget;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

/**
 * Fills the three fields InboxFragment declares; the injectors of its subclasses call the static
 * setters first.
 */
public final class InboxFragment_MembersInjector implements MembersInjector<InboxFragment> {
  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  public InboxFragment_MembersInjector(Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<Prefs> prefsProvider, Provider<AppConf> appConfProvider) {
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
  }

  public static MembersInjector<InboxFragment> create(
      Provider<AuthenticationHelper> authenticationHelperProvider, Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider) {
    return new InboxFragment_MembersInjector(authenticationHelperProvider, prefsProvider, appConfProvider);
  }

  @Override
  public void injectMembers(InboxFragment instance) {
    // A value is taken from each provider on every injection. Whether it is a new object or a
    // shared one depends on how that provider is bound.
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
  }

  public static void injectAuthenticationHelper(InboxFragment instance,
      AuthenticationHelper authenticationHelper) {
    // This is a direct field assignment, so the fragment's fields cannot be private.
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectPrefs(InboxFragment instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAppConf(InboxFragment instance, AppConf appConf) {
    instance.appConf = appConf;
  }
}
