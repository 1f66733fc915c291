package lv.inbox.mailapp.rest.model;

/**
 * The IMAP state of a folder at the last sync.
 */
public class FolderState {

    public long highestmodseq;
    public long uidvalidity;

    public FolderState(long highestmodseq, long uidvalidity) {
        this.highestmodseq = highestmodseq;
        this.uidvalidity = uidvalidity;
    }
}
