/*
 * Per-account flags, kept in a private preferences file named "user_" plus the account name so
 * each account's values stay apart. Factory gives a UserPrefs for a given Account, and both
 * setters save with apply().
 */
package lv.inbox.mailapp.util;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

/** Settings kept per account, in a SharedPreferences file named after the account. */
public class UserPrefs {
    public interface Factory {
        UserPrefs create(Account account);
    }

    private final SharedPreferences prefs;

    public UserPrefs(Context context, Account account) {
        prefs = context.getSharedPreferences("user_" + account.name, Context.MODE_PRIVATE);
    }

    public void setIsPlus(boolean plus) {
        prefs.edit().putBoolean("is_plus", plus).apply();
    }

    public void setCalendarPermissionAsked(boolean asked) {
        prefs.edit().putBoolean("calendar_permission_asked", asked).apply();
    }
}
