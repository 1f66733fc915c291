/*
 * Hosts MessageQueueFragment for the ACTIVE_USER account and gives it the title of the outbox.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.Account;
import android.os.Bundle;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.main.FragmentArgs;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

/** The outbox of the account named by ACTIVE_USER. */
public class OutboxActivity extends AppStateFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.go_to_outbox);
        // On recreation the existing fragment and its arguments are restored, so none is added.
        if (savedInstanceState == null) {
            // The account is built from the name extra and the app's account type. It reaches the
            // fragment through FragmentArgs.
            Account account = new Account(getIntent().getStringExtra(Prefs.ACTIVE_USER), new AppConf(this).getAccountType());
            MessageQueueFragment fragment = new MessageQueueFragment();
            fragment.setArguments(FragmentArgs.ArgBuilder.newInstance().setAccount(account).build());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
