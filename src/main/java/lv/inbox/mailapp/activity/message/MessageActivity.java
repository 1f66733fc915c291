package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.content.Context;

import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;

/** The message screen. */
public class MessageActivity extends AppStateFragmentActivity {

    /** Asks MailSyncAdapter to send the op log to the server and sync the folder. */
    public static void requestSyncToServer(Account account, String folder, String contentAuthority, Context context) {
        new MailSyncRequester().requestSyncToServer(account, contentAuthority, folder, context);
    }

    public static void requestSyncToServer(EnvelopeKey key, Account account, AppConf appConf, Context context) {
        requestSyncToServer(account, key.folder, appConf.getContentAuthority(), context);
    }
}
