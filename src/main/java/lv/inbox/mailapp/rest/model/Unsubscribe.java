package lv.inbox.mailapp.rest.model;

/**
 * The unsubscribe link of a message; a null url means there is none.
 */
public class Unsubscribe {

    private String url;

    public Unsubscribe(String url) {
        this.url = url;
    }

    public boolean hasUnsubscribe() {
        return url != null && !url.isEmpty();
    }

    /** The link to open in the browser. */
    public String effectiveUrl() {
        return url;
    }
}
