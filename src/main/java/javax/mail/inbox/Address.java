/*
 * Represents an e-mail address with an optional display name, writes it in header form, and parses
 * comma-separated lists. parse cuts entries at commas outside double quotes and hands each to add,
 * which builds an InternetAddress and rejects any whose address has no '@'.
 */
package javax.mail.inbox;

import android.util.Base64;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An e-mail address with an optional personal (display) name.
 */
public abstract class Address implements Serializable {

    public abstract String getPersonal();

    public abstract String getAddress();

    /**
     * The header form: the personal name RFC 2047 encoded (non-ASCII) or quoted, then "&lt;address&gt;".
     */
    public String toEncodedString() {
        String personal = getPersonal();
        if (personal == null || personal.trim().isEmpty()) {
            return getAddress();
        }
        boolean ascii = true;
        for (char c : personal.toCharArray()) {
            ascii &= c < 128;
        }
        // Pure ASCII names are quoted, with backslashes and quotes escaped first; a name with any
        // char of 128 or above becomes a UTF-8 Base64 encoded word instead.
        String name = ascii
                ? "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                : "=?UTF-8?B?" + Base64.encodeToString(personal.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "?=";
        return name + " <" + getAddress() + ">";
    }

    /**
     * Parses a comma-separated list; commas inside double quotes do not split, empty entries are skipped.
     */
    public static Address[] parse(String list) throws AddressException {
        List<Address> result = new ArrayList<>();
        StringBuilder entry = new StringBuilder();
        boolean quoted = false;
        String text = list == null ? "" : list;
        for (char c : text.toCharArray()) {
            // The quote is also kept in the entry and toggles before the comma test, so "Doe, J"
            // <j@x> stays one entry.
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                add(result, entry.toString());
                entry.setLength(0);
            } else {
                entry.append(c);
            }
        }
        // Flushes the last entry; null or blank input gives an empty array.
        add(result, entry.toString());
        return result.toArray(new Address[0]);
    }

    private static void add(List<Address> result, String entry) throws AddressException {
        if (entry.trim().isEmpty()) {
            return;
        }
        InternetAddress address = new InternetAddress(entry);
        if (address.getAddress().indexOf('@') < 0) {
            throw new AddressException("Missing '@' in address: " + entry.trim());
        }
        result.add(address);
    }
}
