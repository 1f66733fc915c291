package lv.inbox.mailapp;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import lv.inbox.mailapp.util.Prefs;

/**
 * Written by hand in the form Dagger generates (this build runs no dagger-compiler): each binding's
 * provider is made once and hands out one shared instance.
 */
public final class DaggerMailAppComponent implements MailAppComponent {
  private final Provider<Prefs> prefsProvider;

  private DaggerMailAppComponent(MailAppModule mailAppModule) {
    this.prefsProvider = singleton(mailAppModule::prefs);
  }

  public static Builder builder() {
    return new Builder();
  }

  private static <T> Provider<T> singleton(Provider<T> provider) {
    return DoubleCheck.provider(provider);
  }

  @Override
  public Prefs prefs() {
    return prefsProvider.get();
  }

  public static final class Builder {
    private MailAppModule mailAppModule;

    private Builder() {
    }

    public Builder mailAppModule(MailAppModule mailAppModule) {
      this.mailAppModule = Preconditions.checkNotNull(mailAppModule);
      return this;
    }

    public MailAppComponent build() {
      Preconditions.checkBuilderRequirement(mailAppModule, MailAppModule.class);
      return new DaggerMailAppComponent(mailAppModule);
    }
  }
}
