/*
 * Checks SyncPermissions with a calendar read grant. resolve turns on automatic sync and sets
 * syncable to 1 for the calendar authority. revert turns sync off again and sets syncable to 0.
 */
package lv.inbox.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncPermissionsTest {
    @Test
    public void aGrantTurnsTheAccountsSyncOnAndRevertTurnsItOff() {
        Account ann = new Account("ann@mail.example", "la.inbox.mailapp.account");
        SyncPermissions permissions = new SyncPermissions();
        // The one asked permission is granted, so resolve reports true. Request code 2 stands for
        // the calendar in both calls, as the calendar-authority checks show.
        assertTrue(permissions.resolve(2, ann, new String[]{"android.permission.READ_CALENDAR"}, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(ContentResolver.getSyncAutomatically(ann, CalendarContract.AUTHORITY));
        assertEquals(1, ContentResolver.getIsSyncable(ann, CalendarContract.AUTHORITY));
        // revert is given only the code and the account, and undoes both flags.
        permissions.revert(2, ann);
        assertFalse(ContentResolver.getSyncAutomatically(ann, CalendarContract.AUTHORITY));
        assertEquals(0, ContentResolver.getIsSyncable(ann, CalendarContract.AUTHORITY));
    }
}
