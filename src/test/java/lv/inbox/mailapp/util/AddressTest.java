/*
 * Robolectric tests of address parsing: Address.parse with quoted display names and refused
 * entries, and MailTo.parse, which drops bad recipients instead of failing.
 */
package lv.inbox.mailapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.mail.inbox.Address;
import javax.mail.inbox.AddressException;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    @Test
    public void parsesAnAddressList() throws Exception {
        // The comma inside the quotes belongs to the display name and does not split the list.
        Address[] list = Address.parse("\"Doe, Jane\" <jane@mail.example>, bob@mail.example");
        assertEquals(2, list.length);
        assertEquals("Doe, Jane", list[0].getPersonal());
        assertEquals("jane@mail.example", list[0].getAddress());
        // A bare address has a null display name.
        assertNull(list[1].getPersonal());
        assertEquals("bob@mail.example", list[1].getAddress());
    }

    @Test(expected = AddressException.class)
    public void anAddressWithoutAtIsRefused() throws Exception {
        // "jane" has no @, so the whole list is refused rather than that entry being skipped.
        Address.parse("jane, bob@mail.example");
    }

    @Test
    public void mailtoKeepsGoodRecipientsAndToleratesMistakes() {
        // Unlike Address.parse, "nobody" is dropped and the valid recipient kept, and %20 in the
        // subject is decoded.
        MailTo mailto = MailTo.parse(Uri.parse("mailto:nobody,ann@mail.example?cc=x@mail.example&subject=Hi%20there"));
        assertEquals(1, mailto.getTo().length);
        assertEquals("ann@mail.example", mailto.getTo()[0].getAddress());
        assertEquals("x@mail.example", mailto.getCc()[0].getAddress());
        assertEquals("Hi there", mailto.getSubject());
        // An empty mailto gives an empty array, not null.
        assertArrayEquals(new Address[0], MailTo.parse(Uri.parse("mailto:")).getTo());
    }
}
