package lv.inbox.mailapp.rest.model;

import android.net.Uri;

import java.io.Serializable;

/**
 * An attachment of a message being composed: a local file or a reference to a server attachment.
 */
public interface ComposeAttachment extends Serializable {

    /** The local content, or null for a reference. */
    Uri getUri();

    boolean isRef();

    long getSize();

    String getName();

    String getMime();
}
