/*
 * Small string helpers: a hex SHA-1 digest, joining with a separator, and byte counts shown in
 * steps of 1024.
 */
package lv.inbox.mailapp.util;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class StringUtils {

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes; null for null.
     */
    public static String sha1Encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            // %02x on a byte pads to two digits and prints a negative byte as its unsigned value
            // (-1 as ff), so the 20-byte digest always becomes 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String join(Iterable<String> items, String separator) {
        return TextUtils.join(separator, items);
    }

    /**
     * Like "512 B", "1.5 KB", "2.0 MB" (1024 based).
     */
    public static String bytesToHumanReadable(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String units = "KMGTPE";
        double value = bytes / 1024.0;
        int unit = 0;
        // 1536 gives "1.5 KB". 1048576 gives 1024.0, loops once and gives "1.0 MB". The loop stops
        // at E, so Long.MAX_VALUE shows as "8.0 EB", and Locale.US keeps the decimal point a dot.
        while (value >= 1024 && unit < units.length() - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %cB", value, units.charAt(unit));
    }
}
