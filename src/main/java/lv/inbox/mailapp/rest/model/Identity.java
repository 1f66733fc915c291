package lv.inbox.mailapp.rest.model;

/**
 * A sender identity of the account: name, from address and signature.
 */
public class Identity {

    private String fullname;
    private String fromemail;
    private Integer signature_id;
    private boolean sigFirst;

    public String getFullname() {
        return fullname;
    }

    /** The from address, or null for the account's own address. */
    public String getFromemail() {
        return fromemail;
    }

    public Integer getSignature_id() {
        return signature_id;
    }

    /** True when the signature goes above the quoted text. */
    public boolean isSigFirst() {
        return sigFirst;
    }
}
