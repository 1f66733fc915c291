/*
 * Checks this build's fixed version code against an Android constraint holding a minimum code and
 * a list of banned codes; isValid passes only when the code reaches the minimum and matches no
 * banned entry.
 */
package lv.inbox.mailapp.versioncheck;

import java.util.Arrays;

public class VersionConstraint {

    private static final long VERSION_CODE = 210068011L;

    public final AndroidConstraint android;

    public VersionConstraint(final AndroidConstraint android) {
        this.android = android;
    }

    private boolean isBanned() {
        // A linear scan for an exact match; an empty banned array bans nothing.
        for (long b : android.banned) {
            if (VERSION_CODE == b) {
                return true;
            }
        }
        return false;
    }

    private boolean isAtLeastMinimalVersion() {
        // The minimum is inclusive, so a minimum equal to the code passes.
        return VERSION_CODE >= android.min;
    }

    /** Is current app in correct bounds. */
    public boolean isValid() {
        return isAtLeastMinimalVersion() && !isBanned();
    }

    @Override
    public String toString() {
        return "min=" + android.min + ", banned: " + Arrays.toString(android.banned);
    }

    public static class AndroidConstraint {

        public final long min;
        public final long[] banned;

        public AndroidConstraint(final long min, final long[] banned) {
            this.min = min;
            this.banned = banned;
        }
    }
}
