/*
 * Declares what a sync reads from the CalDAV server: a Factory makes one facade per account and
 * provider, and getEvents takes the calendars that getCalendarList lists.
 */
package lv.inbox.mailapp.sync.calendar.caldav;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;

import java.util.List;

/** The CalDAV server's calendars and events of one account. */
public interface CaldavFacadeInterface {
    interface Factory {
        CaldavFacadeInterface create(Account account, ContentProviderClient provider);
    }

    CalendarList getCalendarList(Context context) throws Exception;

    List<CalendarList.Event> getEvents(CalendarList.Calendar calendar) throws Exception;
}
