package javax.mail.inbox;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An address given as "Personal &lt;a@b&gt;" or a bare "a@b". Plain fields, so Gson stores it as it is.
 */
public class InternetAddress extends Address {

    private static final Pattern NAMED = Pattern.compile("(.*?)\\s*<([^<>]*)>", Pattern.DOTALL);
    private static final Pattern ENCODED = Pattern.compile("=\\?UTF-8\\?B\\?([A-Za-z0-9+/=]*)\\?=", Pattern.CASE_INSENSITIVE);

    private String address;
    private String personal;

    /**
     * Reads "Personal &lt;a@b&gt;" (quoted or RFC 2047 encoded personal too) or takes the trimmed text as the address.
     */
    public InternetAddress(String address) {
        String text = address == null ? "" : address.trim();
        Matcher m = NAMED.matcher(text);
        if (!m.matches()) {
            this.address = text;
            return;
        }
        this.address = m.group(2).trim();
        String name = m.group(1).trim();
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        Matcher encoded = ENCODED.matcher(name);
        if (encoded.matches()) {
            name = new String(Base64.decode(encoded.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        this.personal = name.isEmpty() ? null : name;
    }

    public InternetAddress(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getPersonal() {
        return personal;
    }

    @Override
    public String toString() {
        return personal == null || personal.isEmpty() ? address : personal + " <" + address + ">";
    }
}
