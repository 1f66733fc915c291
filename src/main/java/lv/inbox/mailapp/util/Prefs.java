/*
 * Reads and writes app-wide settings and notification state in the default SharedPreferences, with
 * each getter passing its own fallback for an absent key. Pending row ids are kept as one
 * comma-separated string that putPengingRowid appends to and deletePendingRowids removes.
 * getThreshold and storeThreshold hold the last notification time next to the configured gap.
 * Every write uses apply(), which updates the in-memory values at once and saves to disk in the
 * background.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * The app's settings and small state in the default SharedPreferences. The settings' defaults
 * are in xml/preferences.
 */
public class Prefs {
    /** Intent extra key of the account name. */
    public static final String ACTIVE_USER = "ACTIVE_USER";
    /**
     * The attachment network is stored only as the boolean attachments_only_wifi, so these two
     * codes are derived on read rather than saved.
     */
    public static final int ATTACHMENT_DATA_NETWORK_WIFI = 1;
    public static final int ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE = 2;

    private static final String PENDING_ROW_IDS = "pending_row_ids";
    private static final String LAST_NOTIFICATION = "last_notification_time";
    private static final String TONE = "notification_tone";

    private final SharedPreferences prefs;

    public Prefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The row ids of the notified messages, in the order they were put. */
    public long[] getPengingRowIds() {
        String stored = prefs.getString(PENDING_ROW_IDS, "");
        // The early return is needed because an empty string splits into one empty part, and
        // Long.parseLong of that would throw NumberFormatException.
        if (stored.isEmpty()) {
            return new long[0];
        }
        // For example "12,40,7" yields {12, 40, 7}, while any part that is not a decimal long
        // makes parseLong throw.
        String[] parts = stored.split(",");
        long[] ids = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Long.parseLong(parts[i]);
        }
        return ids;
    }

    public void putPengingRowid(long rowid) {
        String stored = prefs.getString(PENDING_ROW_IDS, "");
        // The first id is stored bare and later ones after a comma: "" then 5 gives "5", then 9
        // gives "5,9". Repeated ids are kept as repeats.
        prefs.edit().putString(PENDING_ROW_IDS, stored.isEmpty() ? "" + rowid : stored + "," + rowid).apply();
    }

    public void deletePendingRowids() {
        prefs.edit().remove(PENDING_ROW_IDS).apply();
    }

    public Uri getNotificationTone() {
        String tone = prefs.getString(TONE, null);
        return tone == null ? null : Uri.parse(tone);
    }

    public void setNotificationTone(Uri tone) {
        // Passing null to putString removes the key, so a null tone reads back as null from
        // getNotificationTone.
        prefs.edit().putString(TONE, tone == null ? null : tone.toString()).apply();
    }

    /** True while quiet time is on and the clock is between its start and end ("HH:mm", may wrap midnight). */
    public boolean isQuietTime() {
        if (!prefs.getBoolean("notification_quiet_time", false)) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int from = minutes(prefs.getString("quiet_time_from", "22:00"));
        int to = minutes(prefs.getString("quiet_time_to", "07:00"));
        // With the defaults, from is 1320 and to is 420, so the wrapping branch applies: 23:30
        // (1410) and 06:59 (419) are quiet, and 07:00 (420) is not. When from equals to, the first
        // branch holds and no minute matches.
        return from <= to ? minute >= from && minute < to : minute >= from || minute < to;
    }

    private static int minutes(String hhmm) {
        // Surrounding spaces are trimmed, so " 7:05" gives 425. A value without a colon or with
        // non-digits throws.
        String[] parts = hhmm.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** The time of the last notification, in epoch milliseconds. */
    public long getThreshold() {
        return prefs.getLong(LAST_NOTIFICATION, 0);
    }

    public void storeThreshold(long time) {
        prefs.edit().putLong(LAST_NOTIFICATION, time).apply();
    }

    public long getThresholdBetweenNotificationsMiliseconds() {
        // The setting is stored as a string of seconds, so the default "60" becomes 60000. A
        // non-numeric value throws NumberFormatException.
        return Long.parseLong(prefs.getString("notification_threshold_seconds", "60")) * 1000;
    }

    public String getActiveUser() {
        return prefs.getString(ACTIVE_USER, null);
    }

    public void setActiveUser(String accountName) {
        prefs.edit().putString(ACTIVE_USER, accountName).apply();
    }

    public boolean haveToShowImages() {
        return prefs.getBoolean("show_images", false);
    }

    public String getSaveAttachmentDefaultPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    public String getSaveAttachmentPath() {
        return prefs.getString("save_attachment_path", getSaveAttachmentDefaultPath());
    }

    public boolean isDebugEnabled() {
        return prefs.getBoolean("debug_enabled", false);
    }

    public boolean isListInCompactMode() {
        return prefs.getBoolean("list_compact_mode", false);
    }

    public boolean isAttachmentsAllowedOnlyWifi() {
        return prefs.getBoolean("attachments_only_wifi", false);
    }

    public int getAttachmentDataNewtork() {
        return isAttachmentsAllowedOnlyWifi() ? ATTACHMENT_DATA_NETWORK_WIFI : ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE;
    }

    public void setAttachmentDataNewtork(int network) {
        // Any code other than ATTACHMENT_DATA_NETWORK_WIFI is saved as false, which reads back as
        // ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE.
        prefs.edit().putBoolean("attachments_only_wifi", network == ATTACHMENT_DATA_NETWORK_WIFI).apply();
    }
}
