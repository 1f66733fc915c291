// Host replacement, not app code: the device's calendar provider (authority com.android.calendar)
// for Robolectric, with only what the app uses: calendars with their account and sync columns, and
// their events; deleting a calendar deletes its events, as Android's provider does.
package hostproviders;

public class CalendarProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " _sync_id TEXT, name TEXT, calendar_displayName TEXT, calendar_access_level INTEGER,"
                        + " visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0, ownerAccount TEXT)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, _sync_id TEXT,"
                        + " sync_data1 TEXT, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0)",
                "CREATE TRIGGER calendar_cleanup DELETE ON calendars BEGIN DELETE FROM events WHERE calendar_id = old._id; END"};
    }
}
