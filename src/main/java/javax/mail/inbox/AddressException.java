package javax.mail.inbox;

/**
 * Thrown when a text cannot be read as an e-mail address.
 */
public class AddressException extends Exception {

    public AddressException(String message) {
        super(message);
    }
}
