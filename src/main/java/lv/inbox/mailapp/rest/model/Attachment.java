package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

/**
 * An attachment of a server message; href is its download URL.
 */
public class Attachment implements Serializable {

    public String href;
    public String name;
    public String mime;
    public long size;
}
