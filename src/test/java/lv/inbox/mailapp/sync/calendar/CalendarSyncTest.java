/*
 * Robolectric tests of CalendarSyncAdapter against a Radicale server started by TestServer,
 * reading the results back from the calendar provider. sync() runs the adapter with a provider
 * client for CalendarContract.AUTHORITY, and rows() renders query results as text so that whole
 * tables compare in one assertion. The first test grants the calendar permissions, checks the
 * first copy, then changes the server and syncs again; the second runs without the permissions.
 * tearDown stops Radicale and then the server.
 */
package lv.inbox.mailapp.sync.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.inbox.mailapp.Radicale;
import lv.inbox.mailapp.TestServer;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    private TestServer host;
    private Radicale radicale;
    private Account ann;

    @Before
    public void setUp() throws Exception {
        host = new TestServer();
        radicale = host.radicale();
        ann = host.signIn("ann@mail.example", "ann-secret");
    }

    @After
    public void tearDown() throws Exception {
        radicale.stop();
        host.server.stop();
    }

    private SyncResult sync() {
        SyncResult result = new SyncResult();
        // The client is closed by try-with-resources once the adapter returns.
        try (ContentProviderClient client = host.app.getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY)) {
            new CalendarSyncAdapter(host.app, true).onPerformSync(ann, new Bundle(), CalendarContract.AUTHORITY, client, result);
        }
        return result;
    }

    /** The rows as "column|column|...", ordered by the first column. */
    private String rows(Uri uri, String... columns) {
        StringBuilder rows = new StringBuilder();
        // Sorting by the first column keeps the text stable; at least one column must be given.
        try (Cursor c = host.app.getContentResolver().query(uri, columns, null, null, columns[0])) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    // A null column appends as "null", as the Trip location shows.
                    rows.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    public void syncCopiesTheServerCalendarAndFollowsItsChanges() throws Exception {
        shadowOf((Application) host.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        assertEquals(0, sync().stats.numIoExceptions);
        assertEquals("ann@mail.example|la.inbox.mailapp.account|Work\n",
                rows(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_DISPLAY_NAME));
        // Times are epoch milliseconds: Standup runs 1,800,000 ms (30 minutes), and the all-day
        // Trip runs 172,800,000 ms (two days).
        assertEquals("Standup|1767603600000|1767605400000|0|Room 1\nTrip|1768003200000|1768176000000|1|null\n",
                rows(Events.CONTENT_URI, Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.EVENT_LOCATION));

        radicale.request("DELETE", "work/trip.ics", null);
        radicale.putEvent("standup.ics", "Standup moved", "DTSTART:20260105T100000Z\r\nDURATION:PT45M");
        radicale.putEvent("garden.ics", "Open garden day", "DTSTART;VALUE=DATE:20260613"); // a date alone lasts one day
        sync();
        // Trip is gone; Standup moved starts at 10:00 UTC on 5 January 2026 (1767607200000) and,
        // with PT45M, ends 2,700,000 ms later; the garden day spans 86,400,000 ms from midnight
        // UTC.
        assertEquals("Open garden day|1781308800000|1781395200000\nStandup moved|1767607200000|1767609900000\n",
                rows(Events.CONTENT_URI, Events.TITLE, Events.DTSTART, Events.DTEND));
    }

    @Test
    public void withoutTheCalendarPermissionNothingIsWritten() {
        sync();
        // An empty string means no calendar row was written at all.
        assertEquals("", rows(Calendars.CONTENT_URI, Calendars._ID));
    }
}
