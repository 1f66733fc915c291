/*
 * Picks the account to compose for and hosts ComposeFragment in android.R.id.content. A host can
 * take over Back through setBackPressListener.
 */
package lv.inbox.mailapp.activity.compose;

import android.accounts.Account;
import android.os.Bundle;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.main.FragmentArgs;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

/**
 * The compose screen: ComposeFragment for the account named by ACTIVE_USER (a name, or an Account),
 * else the active one; the fragment reads the intent's action, data and extras. Back goes to the
 * fragment.
 */
public class ComposeActivity extends AppStateFragmentActivity {

    public interface BackPressListener {
        void onBackPressed();
    }

    /**
     * While null, Back goes to the default handling.
     */
    private BackPressListener backPressListener;

    public void setBackPressListener(BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Skipped on recreation: the fragment manager restores the fragment, and replacing it
        // would discard the restored one.
        if (savedInstanceState == null) {
            // ACTIVE_USER may hold an Account or a String, and any other type fails the String
            // cast. An Account extra named "a@b" gives the name "a@b"; with no extras, the active
            // user from Prefs is used.
            Object user = getIntent().getExtras() == null ? null : getIntent().getExtras().get(Prefs.ACTIVE_USER);
            String name = user instanceof Account ? ((Account) user).name
                    : user != null ? (String) user : MailAppApplication.getComponent(this).prefs().getActiveUser();
            // The Account is rebuilt with AppConf's account type, whatever type an Account extra
            // carried.
            Account account = new Account(name, new AppConf(this).getAccountType());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ComposeFragment.newInstance(FragmentArgs.ArgBuilder.newInstance().setAccount(account)))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressListener != null) {
            backPressListener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
