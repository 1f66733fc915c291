/*
 * onPerformSync loads the account's local calendar rows into a map keyed by sync id, which holds
 * the server href. It then walks the server's calendars, updating matches and inserting the rest,
 * and syncEvents handles each calendar's events the same way, comparing etags as well. Rows left
 * in a map afterwards are deleted. The helpers rows, save and delete share one row layout: sync id
 * first, _id second.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.calendar.caldav.CalendarList;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.log.Logger;

/**
 * Copies the account's calendars and their events from the CalDAV server into the device's calendar
 * provider, as the account's sync adapter: new ones are inserted, changed ones (another etag) updated,
 * ones gone from the server deleted. Runs only with the calendar permission.
 */
public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {
    @Inject
    AppConf appConf;
    @Inject
    AccountManager accountManager;
    @Inject
    Logger logger;
    @Inject
    CaldavFacadeInterface.Factory caldavFacadeFactory;
    @Inject
    ServiceBuilder.Factory serviceBuilderFactory;
    @Inject
    SyncPermissions permissions;

    /**
     * The injected fields are filled here in the constructor, so they are set before the system
     * can call onPerformSync.
     */
    public CalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        MailAppApplication.getComponent(context).inject(this);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Without the permissions the run returns at once and touches neither the provider nor
        // syncResult.
        if (!permissions.checkPermissions(getContext(), 2)) {
            return;
        }
        // Both URIs carry the sync-adapter flag with the account name and type, which
        // CalendarContract requires before a caller may write sync columns such as _SYNC_ID and
        // SYNC_DATA1 and truly remove rows on delete.
        Uri calendarsUri = asSyncAdapter(Calendars.CONTENT_URI, account);
        Uri eventsUri = asSyncAdapter(Events.CONTENT_URI, account);
        try {
            CaldavFacadeInterface caldav = caldavFacadeFactory.create(account, provider);
            // Local calendars keyed by href, each as {_SYNC_ID, _ID}; entries are removed as the
            // server lists them, so the map ends up holding only calendars gone from the server.
            Map<String, String[]> calendars = rows(provider, calendarsUri, new String[]{Calendars._SYNC_ID, Calendars._ID},
                    Calendars.ACCOUNT_NAME + " = ? AND " + Calendars.ACCOUNT_TYPE + " = ?", account.name, account.type);
            for (CalendarList.Calendar calendar : caldav.getCalendarList(getContext()).getCalendarList()) {
                ContentValues values = new ContentValues();
                values.put(Calendars.ACCOUNT_NAME, account.name);
                values.put(Calendars.ACCOUNT_TYPE, account.type);
                values.put(Calendars._SYNC_ID, calendar.href);
                values.put(Calendars.NAME, calendar.name);
                values.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.name);
                values.put(Calendars.OWNER_ACCOUNT, account.name);
                values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
                values.put(Calendars.VISIBLE, 1);
                values.put(Calendars.SYNC_EVENTS, 1);
                // remove returns the local row for this href or null, so a known calendar is
                // updated in place and an unknown one inserted; either way its _id is what its
                // events attach to.
                long id = save(provider, calendarsUri, calendars.remove(calendar.href), values);
                syncEvents(caldav.getEvents(calendar), id, provider, eventsUri);
            }
            // Reached only when every calendar and its events synced; an earlier failure leaves
            // stale calendars in place.
            delete(provider, calendarsUri, calendars.values());
        } catch (Exception e) {
            // Any failure, from the server or the provider, stops the run while rows already
            // written stay; counting an I/O error makes the framework see a soft error.
            logger.log.w(e, "Calendar sync of %s failed", account.name);
            syncResult.stats.numIoExceptions++;
        }
    }

    private static void syncEvents(List<CalendarList.Event> serverEvents, long calendarId, ContentProviderClient provider,
                                   Uri eventsUri) throws RemoteException {
        // Column order matters: local[1] is the _id used by save and delete, and local[2] the etag
        // stored at the last sync.
        Map<String, String[]> events = rows(provider, eventsUri, new String[]{Events._SYNC_ID, Events._ID, Events.SYNC_DATA1},
                Events.CALENDAR_ID + " = ?", String.valueOf(calendarId));
        for (CalendarList.Event event : serverEvents) {
            String[] local = events.remove(event.href);
            // An event is skipped only when it exists locally with the same etag: stored "e1" and
            // server "e1" skips it, while server "e2" rewrites the whole row.
            if (local != null && event.etag.equals(local[2])) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(Events.CALENDAR_ID, calendarId);
            values.put(Events._SYNC_ID, event.href);
            values.put(Events.SYNC_DATA1, event.etag);
            values.put(Events.TITLE, event.title);
            values.put(Events.DESCRIPTION, event.description);
            values.put(Events.EVENT_LOCATION, event.location);
            values.put(Events.DTSTART, event.start);
            values.put(Events.DTEND, event.end);
            values.put(Events.EVENT_TIMEZONE, event.timezone);
            values.put(Events.ALL_DAY, event.allDay ? 1 : 0);
            save(provider, eventsUri, local, values);
        }
        // Local events of this calendar whose href the server no longer lists are removed.
        delete(provider, eventsUri, events.values());
    }

    /** The matching rows by their sync id (the first column); each row holds all the columns. */
    private static Map<String, String[]> rows(ContentProviderClient provider, Uri uri, String[] columns, String selection,
                                              String... args) throws RemoteException {
        // Every column is read as a string, so ids come back as text for save and delete to parse;
        // a repeated sync id keeps only the last row.
        Map<String, String[]> rows = new HashMap<>();
        try (Cursor c = provider.query(uri, columns, selection, args, null)) {
            while (c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.put(row[0], row);
            }
        }
        return rows;
    }

    /** Updates the local row (its _id second), or inserts one when there is none; returns the row's _id. */
    private static long save(ContentProviderClient provider, Uri uri, String[] local, ContentValues values) throws RemoteException {
        if (local == null) {
            return ContentUris.parseId(provider.insert(uri, values));
        }
        provider.update(ContentUris.withAppendedId(uri, Long.parseLong(local[1])), values, null, null);
        return Long.parseLong(local[1]);
    }

    private static void delete(ContentProviderClient provider, Uri uri, Collection<String[]> rows) throws RemoteException {
        for (String[] row : rows) {
            provider.delete(ContentUris.withAppendedId(uri, Long.parseLong(row[1])), null, null);
        }
    }

    private static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
    }
}
