/*
 * Handles a tap on a new-mail notification. An intent without a NEW_ROW_IDS extra simply closes
 * the activity. Otherwise the pending row ids are read from Prefs: more than one opens
 * MainActivity, and one or none opens MessageActivity. The incoming extras are forwarded in both
 * cases, and the activity finishes right after starting the target.
 */
package lv.inbox.mailapp.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;


import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.MailAppComponent;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.util.Prefs;

public class NotificationRoutingActivity extends Activity
{
    private final static String TAG = NotificationRoutingActivity.class.getName();


    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();

        // The code only checks that NEW_ROW_IDS is present; the ids it actually uses come from
        // Prefs.
        if(bundle == null || bundle.get("NEW_ROW_IDS") == null) {
            finish();
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            MailAppComponent component = MailAppApplication.getComponent(getApplicationContext());
            Prefs prefs = component.prefs();
            long[] rowIds = prefs.getPengingRowIds();

            Intent intent;


            // For example, with three pending ids, every notification and the counter are cleared
            // before MainActivity opens.
            if (rowIds.length > 1) {

                new NotificationCounter(this).reset();
                notificationManager.cancelAll();
                intent = new Intent(this, MainActivity.class);

                intent.putExtras(bundle);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                intent = new Intent(this, MessageActivity.class);

                // With one pending id, say 42, ENVELOPE_ROWID is set to 42 before the extras are
                // copied. With zero ids, MessageActivity gets the extras without that key.
                if (rowIds.length > 0) {
                    bundle.putLong(EnvelopeListFragment.ENVELOPE_ROWID, rowIds[0]);
                }
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        }
    }
}
