package lv.inbox.mailapp.rest.model;

/**
 * The changes of a folder since a known state (quick sync answer): new envelopes, flag changes
 * and expunged uids, with the folder's new state. On reset the local copy is to be replaced.
 */
public class FolderDelta {

    private FlagChange[] flagChanges;
    public Envelope[] added;
    public long[] expunged;
    public boolean reset;
    public long highestmodseq;
    public long uidvalidity;

    public FlagChange[] getFlagChanges() {
        return flagChanges == null ? new FlagChange[0] : flagChanges;
    }

    public static class FlagChange {
        public String[] flags;
        public long msguid;
    }
}
