/*
 * parse splits the still-encoded scheme-specific part at the first '?' and at each '&', and
 * decodes only afterwards, so encoded separators inside values survive. Recipients from before '?'
 * and from to and cc parameters are kept as trimmed strings, and getTo or getCc turns them into
 * Address objects only when called. toString rebuilds a mailto string from the stored, decoded
 * values.
 */
package lv.inbox.mailapp.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.inbox.Address;
import javax.mail.inbox.AddressException;

/**
 * A parsed mailto: Uri (RFC 6068), with the recipients read as addresses.
 */
public class MailTo {

    private final List<String> to = new ArrayList<>();
    private final List<String> cc = new ArrayList<>();
    private String subject;
    private String body;

    public static boolean isMailTo(Uri uri) {
        return uri != null && "mailto".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Reads the recipients before '?' and the to, cc, subject and body query parameters.
     */
    public static MailTo parse(Uri uri) {
        MailTo mailTo = new MailTo();
        String part = uri.getEncodedSchemeSpecificPart();
        part = part == null ? "" : part;
        int q = part.indexOf('?');
        addAll(mailTo.to, q < 0 ? part : part.substring(0, q));
        if (q < 0) {
            return mailTo;
        }
        for (String param : part.substring(q + 1).split("&")) {
            int eq = param.indexOf('=');
            String key = (eq < 0 ? param : param.substring(0, eq)).toLowerCase();
            String value = eq < 0 ? "" : param.substring(eq + 1);
            if (key.equals("to")) {
                addAll(mailTo.to, value);
            } else if (key.equals("cc")) {
                addAll(mailTo.cc, value);
            } else if (key.equals("subject")) {
                mailTo.subject = Uri.decode(value);
            } else if (key.equals("body")) {
                mailTo.body = Uri.decode(value);
            }
        }
        return mailTo;
    }

    private static void addAll(List<String> list, String encoded) {
        // Decoding comes before the split, so an encoded comma also separates entries; blank
        // entries are dropped.
        for (String entry : Uri.decode(encoded).split(",")) {
            if (!entry.trim().isEmpty()) {
                list.add(entry.trim());
            }
        }
    }

    private static Address[] toAddresses(List<String> entries) {
        List<Address> result = new ArrayList<>();
        for (String entry : entries) {
            try {
                // One entry may yield several addresses; an entry that fails to parse is dropped
                // on its own.
                result.addAll(Arrays.asList(Address.parse(entry)));
            } catch (AddressException e) {
                // an entry that is no address is dropped
            }
        }
        return result.toArray(new Address[0]);
    }

    public Address[] getTo() {
        return toAddresses(to);
    }

    public Address[] getCc() {
        return toAddresses(cc);
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        // Values are appended as stored, without encoding them again.
        StringBuilder sb = new StringBuilder("mailto:").append(TextUtils.join(",", to));
        String sep = "?";
        if (!cc.isEmpty()) {
            sb.append(sep).append("cc=").append(TextUtils.join(",", cc));
            sep = "&";
        }
        if (subject != null) {
            sb.append(sep).append("subject=").append(subject);
            sep = "&";
        }
        if (body != null) {
            sb.append(sep).append("body=").append(body);
        }
        return sb.toString();
    }
}
