/*
 * Checks VersionConstraint.isValid for the running build against a minimum version code and a list
 * of banned ones.
 */
package lv.inbox.mailapp.versioncheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionConstraintTest {
    private static boolean valid(long min, long... banned) {
        return new VersionConstraint(new VersionConstraint.AndroidConstraint(min, banned)).isValid();
    }

    @Test
    public void minimumIsInclusiveAndBannedIsAnExactMatch() {
        // Valid at a minimum of 210068011 but not at 210068012, which pins the version under test
        // to 210068011 with the minimum inclusive.
        assertTrue(valid(210068011L));
        assertFalse(valid(210068012L));
        assertFalse(valid(1, 5, 210068011L));
        // Banning only its neighbours leaves the version valid, so a ban must match exactly.
        assertTrue(valid(1, 210068010L, 210068012L));
    }
}
