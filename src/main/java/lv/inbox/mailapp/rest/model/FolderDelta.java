package lv.inbox.mailapp.rest.model;

/**
 * The flag changes of a folder since a known state (quick sync answer).
 */
public class FolderDelta {

    private FlagChange[] flagChanges;

    public FlagChange[] getFlagChanges() {
        return flagChanges == null ? new FlagChange[0] : flagChanges;
    }

    public static class FlagChange {
        public String[] flags;
        public long msguid;
    }
}
