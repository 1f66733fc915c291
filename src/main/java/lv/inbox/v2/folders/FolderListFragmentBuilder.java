/*
 * Puts the account into an arguments Bundle for a new FolderListFragment, and injectArguments
 * reads it back into the fragment through setAccount.
 */
package lv.inbox.v2.folders;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Written by hand in the form the fragmentargs processor generates for FolderListFragment (its
 * processor rejects AndroidX fragments). The one @Arg, account, is required.
 */
public final class FolderListFragmentBuilder {
  /**
   * build() hands this same Bundle to each fragment it creates.
   */
  private final Bundle mArguments = new Bundle();

  public FolderListFragmentBuilder(Account account) {
    mArguments.putParcelable("account", account);
  }

  public static FolderListFragment newFolderListFragment(Account account) {
    return new FolderListFragmentBuilder(account).build();
  }

  public static final void injectArguments(FolderListFragment fragment) {
    Bundle args = fragment.getArguments();
    // Missing arguments, or a missing account key, fail at once with IllegalStateException rather
    // than leaving account unset.
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }
    // Only the key is checked, so a key stored with a null account passes and setAccount receives
    // null.
    if (!args.containsKey("account")) {
      throw new IllegalStateException("required argument account is not set");
    }
    Account value0 = args.getParcelable("account");
    fragment.setAccount(value0);
  }

  public FolderListFragment build() {
    FolderListFragment fragment = new FolderListFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
