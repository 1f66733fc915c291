package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

/**
 * Identifies a message on the server: folder plus uid.
 */
public class EnvelopeKey implements Serializable {

    public final String folder;
    public final long msguid;

    public EnvelopeKey(String folder, long msguid) {
        this.folder = folder;
        this.msguid = msguid;
    }
}
