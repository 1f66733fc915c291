package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The bound service through which the system runs the calendar sync of the app's accounts. */
public class CalendarSyncAdapterService extends Service {
    private CalendarSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
