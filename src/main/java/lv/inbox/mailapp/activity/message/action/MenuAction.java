package lv.inbox.mailapp.activity.message.action;

import android.view.Menu;

/** Items a folder adds to the message screen's menu. */
public interface MenuAction {
    void onPrepareOptionsMenu(Menu menu);

    void onDestroy();
}
