package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

import javax.mail.inbox.InternetAddress;

/**
 * A message recipient or sender as the REST API sends it.
 */
public class EmailAddress implements Serializable {

    private String address;
    private String personal;

    public EmailAddress(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    /**
     * Reads "Personal &lt;a@b&gt;" or "a@b"; null when there is no '@'.
     */
    public static EmailAddress from(String text) {
        if (text == null || text.indexOf('@') < 0) {
            return null;
        }
        InternetAddress parsed = new InternetAddress(text);
        if (parsed.getAddress().indexOf('@') < 0) {
            return null;
        }
        return new EmailAddress(parsed.getAddress(), parsed.getPersonal());
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }

    /**
     * "Personal &lt;address&gt;", or the address alone when there is no personal name.
     */
    public String toMailPrintableAddress() {
        return personal == null || personal.trim().isEmpty() ? address : personal + " <" + address + ">";
    }

    /**
     * The bare address, without the personal name or angle brackets.
     */
    public String toMailAddress() {
        return address;
    }

    static EmailAddress[] orEmpty(EmailAddress[] addresses) {
        return addresses == null ? new EmailAddress[0] : addresses;
    }
}
