package lv.inbox.mailapp.rest.model;

/**
 * A signature (HTML) of an identity.
 */
public class Signature {

    private String signature;

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return signature;
    }
}
