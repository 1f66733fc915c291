package lv.inbox.auth;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The runtime permissions of the contacts (kind 1) and calendar (kind 2) sync, and that sync's
 * switch for an account. A permission request's code is its kind.
 */
public class SyncPermissions {

    private static String[] permissions(int kind) {
        return kind == 1
                ? new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}
                : new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    }

    private static String authority(int kind) {
        return kind == 1 ? ContactsContract.AUTHORITY : CalendarContract.AUTHORITY;
    }

    public void ask(int kind, Activity activity) {
        ActivityCompat.requestPermissions(activity, permissions(kind), kind);
    }

    /** Turns the account's sync of the kind off. */
    public void revert(int kind, Account account) {
        ContentResolver.setSyncAutomatically(account, authority(kind), false);
        ContentResolver.setIsSyncable(account, authority(kind), 0);
    }

    public boolean checkPermissions(Context context, int kind) {
        for (String permission : permissions(kind)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The answer to ask(kind): when all were granted, turns the account's sync of the kind on and
     * returns true. An interrupted request (empty results) counts as denied.
     */
    public boolean resolve(int requestCode, Account account, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        ContentResolver.setIsSyncable(account, authority(requestCode), 1);
        ContentResolver.setSyncAutomatically(account, authority(requestCode), true);
        return true;
    }
}
