/*
 * Robolectric tests for the contacts sync of an account and for contact autocomplete. Each test
 * signs in one account and creates ContactsSyncAdapterService. sync() runs a new adapter's
 * onPerformSync directly on the calling thread. Results are read from the Robolectric contacts
 * provider and from the TestServer's contact list. Helpers read email addresses from provider
 * cursors, sorted by address.
 */
package lv.inbox.mailapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.RawContacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.inbox.mailapp.TestServer;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.sync.contacts.ContactBuilder;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    /**
     * Built anew for each test and stopped in tearDown.
     */
    private TestServer host;
    /**
     * The signed-in account whose raw contacts are synced.
     */
    private Account ann;
    /**
     * The application's resolver, where synced contacts are written and queried.
     */
    private ContentResolver contacts;
    /**
     * Created once per test; sync() builds a fresh adapter from it each time and reads its
     * localAddressBookFactory.
     */
    private ContactsSyncAdapterService service;

    @Before
    public void setUp() throws Exception {
        host = new TestServer();
        ann = host.signIn("ann@mail.example", "ann-secret");
        contacts = host.app.getContentResolver();
        service = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private void sync() {
        // The adapter's sync for the contacts authority runs right away, with an empty extras
        // Bundle.
        service.new ContactsSyncAdapter(host.app, false).onPerformSync(ann, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
    }

    private List<String> emails(Cursor c) {
        List<String> emails = new ArrayList<>();
        while (c.moveToNext()) emails.add(c.getString(c.getColumnIndexOrThrow(Email.ADDRESS)));
        // The cursor is closed here, so callers must not use it afterwards.
        c.close();
        return emails;
    }

    private List<String> emailsOf(Account account) {
        // Restricted to raw contacts of the given account name and type, ordered by address.
        return emails(contacts.query(Email.CONTENT_URI, null, RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
                new String[]{account.name, account.type}, Email.ADDRESS));
    }

    @Test
    public void syncDownloadsTheServersContactsAndUploadsALocalOne() throws Exception {
        LocalAddressBook book = service.localAddressBookFactory.createLocal(ann);
        // A contact that exists only on the device before the first sync.
        book.addIfNotExists(new ContactBuilder().addEmail("eve@home.example", true).setName("Eve Home", "", "").build());
        // Staged changes reach the provider only once commit() runs.
        book.commit();

        sync();
        // A second sync right after the first must leave every address only once.
        sync();

        // The device holds the server's contacts plus the local one.
        assertEquals(List.of("bob@mail.example", "carol@shop.example", "dan@team.example", "eve@home.example"), emailsOf(ann));
        // The store gained the uploaded address; its null is the server contact that has no email.
        assertEquals(Arrays.asList("bob@mail.example", null, "carol@shop.example", "dan@team.example", "eve@home.example"),
                host.server.store.contactEmails(ann.name));
        // the server's contact without an email is stored with its name alone
        assertTrue(Arrays.stream(book.findByAccount(ann)).anyMatch(c -> "Pat Phone".equals(c.displayName) && c.emails.isEmpty()));
    }

    @Test
    public void aNewContactOfAnotherAccountIsImportedOnce() {
        // A contact of another account type, to be imported.
        host.addContact(new Account("joe@gmail.example", "com.google"), "Joe", "joe@gmail.example");
        // Same account type but another name; it must not be imported, so zed is absent below.
        host.addContact(new Account("bob@mail.example", ann.type), "Zed", "zed@mail.example");
        // A contact in no account, also imported.
        host.addContact(null, "Pia Phone", "pia@phone.example"); // the phone's own
        sync();
        // Both imported addresses sit among the server's, sorted.
        assertEquals(List.of("bob@mail.example", "carol@shop.example", "dan@team.example", "joe@gmail.example", "pia@phone.example"), emailsOf(ann));

        // The account's raw contacts are deleted from the device.
        contacts.delete(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME + " = ?", new String[]{ann.name});
        sync();
        // A new sync restores only the server's contacts; the earlier imports are not brought in
        // again.
        assertEquals(List.of("bob@mail.example", "carol@shop.example", "dan@team.example"), emailsOf(ann));

        // the importer now watches the device's contacts: a new one asks for this account's sync
        int requests = ShadowContentResolver.getStatus(ann, ContactsContract.AUTHORITY, true).syncRequests;
        host.addContact(new Account("joe@gmail.example", "com.google"), "Kim", "kim@gmail.example");
        // The change notice from the new device contact is delivered when the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The new contact must raise this account's sync requests above the starting count.
        assertTrue(ShadowContentResolver.getStatus(ann, ContactsContract.AUTHORITY).syncRequests > requests);
    }

    @Test
    public void autocompleteFindsByPartOfANameOrOfAnAddress() {
        // Device contacts in no account, which autocomplete searches.
        host.addContact(null, "Carol Shop", "carol@shop.example");
        host.addContact(null, "Dan Team", "dan@team.example");
        ContactDataSource source = new ContactDataSource(host.app);
        // A match may start inside a word and run past a space: "rol S" is inside "Carol Shop".
        assertEquals(List.of("carol@shop.example"), emails(source.findByNameOrEmail("rol S")));
        // Addresses match by substring too, including the dot.
        assertEquals(List.of("dan@team.example"), emails(source.findByNameOrEmail("team.ex")));
    }
}
