/*
 * Stores account, rowIds and sourceFolder under keys of the same names in an arguments Bundle, and
 * injectArguments reads each back into the fragment through its setter. The key strings in the
 * constructor and in injectArguments must stay identical, because a mismatch shows only at run
 * time as IllegalStateException.
 */
package lv.inbox.v2.folders;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Written by hand in the form the fragmentargs processor generates for MoveToDialogFragment: the
 * required @Arg fields in the processor's order (by name: account, rowIds, sourceFolder).
 */
public final class MoveToDialogFragmentBuilder {
  /**
   * build() gives this one Bundle to every fragment it creates.
   */
  private final Bundle mArguments = new Bundle();

  public MoveToDialogFragmentBuilder(Account account, long[] rowIds, String sourceFolder) {
    mArguments.putParcelable("account", account);
    mArguments.putLongArray("rowIds", rowIds);
    mArguments.putString("sourceFolder", sourceFolder);
  }

  public static MoveToDialogFragment newMoveToDialogFragment(Account account, long[] rowIds, String sourceFolder) {
    return new MoveToDialogFragmentBuilder(account, rowIds, sourceFolder).build();
  }

  /**
   * Keys are checked one at a time, so when rowIds is missing the account has already been set
   * before the exception is thrown.
   */
  public static final void injectArguments(MoveToDialogFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }
    if (!args.containsKey("account")) {
      throw new IllegalStateException("required argument account is not set");
    }
    Account value0 = args.getParcelable("account");
    fragment.setAccount(value0);
    // Only the key is checked, so a key the constructor stored with a null array passes.
    if (!args.containsKey("rowIds")) {
      throw new IllegalStateException("required argument rowIds is not set");
    }
    long[] value1 = args.getLongArray("rowIds");
    fragment.setRowIds(value1);
    if (!args.containsKey("sourceFolder")) {
      throw new IllegalStateException("required argument sourceFolder is not set");
    }
    String value2 = args.getString("sourceFolder");
    fragment.setSourceFolder(value2);
  }

  public MoveToDialogFragment build() {
    MoveToDialogFragment fragment = new MoveToDialogFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
