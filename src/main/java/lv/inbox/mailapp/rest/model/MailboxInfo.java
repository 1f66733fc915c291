package lv.inbox.mailapp.rest.model;

/**
 * The signed-in mailbox: its address and whether it is a paid (plus) one.
 */
public class MailboxInfo {

    private String email;
    private boolean plus;

    public String getEmail() {
        return email;
    }

    public boolean isPlus() {
        return plus;
    }
}
