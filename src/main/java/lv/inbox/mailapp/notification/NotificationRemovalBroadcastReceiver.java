package lv.inbox.mailapp.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lv.inbox.mailapp.activity.message.MessageUtils;

/** A notification the user dismissed: its row id leaves the pending list. */
public class NotificationRemovalBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MessageUtils.deleteNewRowId(context, intent.getIntExtra(ReplyIntentService.KEY_NOTIFY_ID, -1));
    }
}
