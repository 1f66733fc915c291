/*
 * Drives the sign-in screen end to end under Robolectric, against a test mail server and a CalDAV
 * server that are started for each test. setUp opens the main screen with no account, follows it
 * to the sign-in screen and loads that screen's login page. Each test then signs in through the
 * form, Google, Facebook or a hand-made redirect. The tests check AccountManager, the server's
 * token store, sync flags and what the screen shows. assertSetUp is the shared check for a freshly
 * set-up mailbox.
 */
package lv.inbox.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lv.inbox.mailapp.Ui.waitFor;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.facebook.login.FacebookLoginScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.Radicale;
import lv.inbox.mailapp.TestServer;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.sync.contacts.entity.Contact;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private TestServer host;
    private Radicale radicale;
    private AccountManager accounts;
    private Account ann;
    private Intent signIn;
    private InboxAccountAuthenticatorActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new TestServer();
        // The CalDAV server holds a calendar, which the contacts test needs before the calendar
        // checkbox shows.
        radicale = host.radicale();
        accounts = AccountManager.get(host.app);
        // This is the account expected after sign-in. Its type comes from the app's config, so it
        // matches what the authenticator creates.
        ann = new Account("ann@mail.example", host.appConf.getAccountType());
        // the launcher with no account: the host opens the sign-in that the app's authenticator answers with
        signIn = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(InboxAccountAuthenticatorActivity.class, signIn).setup().get();
        // The URL the web view last recorded is handed to the test server, so the login page is in
        // place for submitLogin.
        host.load(screen.webview, shadowOf(screen.webview).getLastLoadedUrl());
    }

    @After
    public void tearDown() throws Exception {
        host.server.stop();
        // Stopping the CalDAV server also deletes its temporary folder.
        radicale.stop();
    }

    /** The checkbox of the import list's row. */
    private CheckBox box(int row) {
        // Child views exist only after populateItems, and the row index counts the children drawn.
        return screen.listView.getChildAt(row).findViewById(R.id.contact_chose_checkBox);
    }

    private void assertSetUp() {
        // The welcome dialog appears only when a new mailbox has been set up, so waiting for it
        // marks the end of sign-in.
        waitFor(() -> screen.welcomeDialog != null);
        // Exactly one account of the app's type must exist, and it must be the expected one.
        assertEquals(List.of(ann), List.of(accounts.getAccountsByType(ann.type)));
        // A value of 1 means the account is syncable for the app's content authority.
        assertEquals(1, ContentResolver.getIsSyncable(ann, host.appConf.getContentAuthority()));
        assertTrue(screen.welcomeDialog.isShowing());
    }

    @Test
    public void theLauncherWithoutAccountOpensTheSignInThatSetsUpANewMailbox() throws Exception {
        assertEquals(InboxAccountAuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        // a window that the page's script opens, not a tapped link, opens nothing
        assertFalse(shadowOf(screen.webview).getWebChromeClient().onCreateWindow(screen.webview, false, false, null));
        host.submitLogin(screen.webview, "ann@mail.example", "ann-secret");
        assertSetUp();
        // The token is read once set-up is complete, before the delivery below.
        String token = accounts.peekAuthToken(ann, ann.type);
        // One message delivered after set-up, so the server records a push for the check at the
        // end.
        host.server.store.deliver(ann.name, "INBOX", java.util.Map.of("subject", "New"));

        assertEquals(ann.name, host.server.store.tokenOwner(token));
        // The stored password is also a token the server maps to this account.
        assertEquals(ann.name, host.server.store.tokenOwner(accounts.getPassword(ann)));
        // Per-user preferences live in a file named "user_" plus the account name.
        assertTrue(host.app.getSharedPreferences("user_" + ann.name, Context.MODE_PRIVATE).getBoolean("is_plus", false));
        // Set-up is expected to have stored the folder list locally.
        assertFalse(new lv.inbox.v2.folders.data.FolderSync(host.app, host.appConf).folders(ann.name).isEmpty());
        assertEquals(1, host.server.store.pushes.size());
    }

    @Test
    public void acceptingTheChooserWithContactsImportsFromTheChosenAccounts() throws Exception {
        // A null account stands for the phone's own contacts.
        host.addContact(null, "Pat Phone", "pat@phone.example");
        shadowOf(accounts).addAccount(new Account("joe@gmail.example", "com.google"));
        host.addContact(new Account("joe@gmail.example", "com.google"), "Joe", "joe@gmail.example");
        shadowOf(accounts).addAccount(new Account("kim@chat.example", "chat"));
        host.addContact(new Account("kim@chat.example", "chat"), "Kim", "kim@chat.example");
        // Granting up front lets the screen's own request below be answered with two grants.
        shadowOf((Application) host.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        host.submitLogin(screen.webview, "ann@mail.example", "ann-secret");
        assertSetUp();
        // The calendar checkbox depends on this flag, which is set once the server's calendar has
        // been found.
        waitFor(() -> screen.calendarExistOnServerSide);

        screen.welcomeDialog.findViewById(R.id.continue_button).performClick();
        assertEquals(View.VISIBLE, screen.chooseLayout.findViewById(R.id.calendar_checkBox).getVisibility());
        screen.contactsCheckBox.performClick();
        // The screen's request is answered with its own request code, one grant for each of the
        // two asked permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Granting contacts turns on automatic contact sync for the new account.
        assertTrue(ContentResolver.getSyncAutomatically(ann, ContactsContract.AUTHORITY));
        screen.chooseLayout.findViewById(R.id.accept_button).performClick();

        assertEquals(3, screen.importListAdapter.getCount()); // the phone's own, joe's and kim's (a type without a dot)
        shadowOf(screen.listView).populateItems();
        // The first row, the phone's own contacts, comes checked by default.
        assertTrue(box(0).isChecked());
        // the user picks joe's in place of the phone's own; the list is drawn again
        screen.listView.getChildAt(1).performClick();
        box(0).performClick();
        // After the change the list is redrawn, so the boxes show the adapter's new state.
        screen.importListAdapter.notifyDataSetChanged();
        shadowOf(screen.listView).populateItems();
        assertTrue(box(1).isChecked());
        screen.contactImportDialog.findViewById(R.id.continue_button).performClick();
        // Robolectric only records started services, so the ContactManageService intent is found
        // and run by hand.
        Intent started = shadowOf((Application) host.app).getAllStartedServices().stream()
                .filter(i -> new ComponentName(host.app, ContactManageService.class).equals(i.getComponent())).findFirst().get();
        Robolectric.buildIntentService(ContactManageService.class, started).create().handleIntent();

        // Only joe's contact is imported, with just its one email, since the phone's own was
        // unticked.
        Contact[] imported = screen.localAddressBookFactory.createForExport(ann).findByAccount(ann);
        assertEquals(1, imported.length);
        assertEquals(List.of("joe@gmail.example"), imported[0].emails);
        // The screen finishes and reports RESULT_OK once the import is done.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void signingInAgainOnlyRenewsThePassword() throws Exception {
        // The account already exists before this screen signs in.
        host.signIn("ann@mail.example", "ann-secret");
        String password = accounts.getPassword(ann);
        host.load(screen.webview, shadowOf(screen.webview).getLastLoadedUrl());
        host.submitLogin(screen.webview, "ann@mail.example", "ann-secret");
        waitFor(screen::isFinishing);

        // A new password, with no welcome dialog, means an existing account only gets its
        // credentials renewed.
        assertNotEquals(password, accounts.getPassword(ann));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(screen.welcomeDialog);
    }

    @Test
    public void aRedirectWithAnotherStateIsIgnored() throws Exception {
        // This redirect carries a state value that the screen did not issue.
        shadowOf(screen.webview).getWebViewClient().onPageFinished(screen.webview, host.appConf.getOAuthRedirectUri() + "?code=c1&state=other");
        // The sleep gives any background exchange time, and idle runs posted main-thread tasks, so
        // a wrongly accepted redirect would show in the checks below.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals(0, accounts.getAccounts().length);
    }

    /** The user taps the Google link on the login page; Google's screen answers with the given result. */
    private void signInWithGoogle(Intent result) throws Exception {
        // true means the app takes over the Google link instead of loading it. The screen then
        // starts an activity for a result, which is answered with the given intent.
        assertTrue(shadowOf(screen.webview).getWebViewClient().shouldOverrideUrlLoading(screen.webview, "https://accounts.google.com/o/oauth2/auth"));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    @Test
    public void aGoogleSignInSetsUpTheAccount() throws Exception {
        // expirationTime is in seconds, set 3600 s (one hour) ahead, and the server auth code is
        // what the screen passes on.
        GoogleSignInAccount google = GoogleSignInAccount.zab("{\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"ann\",\"serverAuthCode\":\"google-code-ann\"}");
        signInWithGoogle(new Intent().putExtra("googleSignInAccount", google).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // After Google's answer the screen loads a page again, which the host serves so sign-in
        // can finish.
        host.load(screen.webview, shadowOf(screen.webview).getLastLoadedUrl());
        assertSetUp();
    }

    @Test
    public void aCancelledGoogleSignInOnlyTellsTheUser() throws Exception {
        signInWithGoogle(new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Signup failed"));
        assertEquals(0, accounts.getAccounts().length);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFacebookLoginSetsUpTheAccount() throws Exception {
        // true means the app takes over the Facebook link and starts the login activity for a
        // result.
        assertTrue(shadowOf(screen.webview).getWebViewClient().shouldOverrideUrlLoading(screen.webview, "https://www.facebook.com/dialog/oauth"));
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The answer is built from the very request the screen started with.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, FacebookLoginScreen.loggedIn(started, "fb-ann"));
        host.load(screen.webview, shadowOf(screen.webview).getLastLoadedUrl());
        assertSetUp();
    }
}
