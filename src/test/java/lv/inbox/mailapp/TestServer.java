package lv.inbox.mailapp;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hostproviders.CalendarProvider;
import hostproviders.ContactsProvider;
import mailserver.MailServer;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import lv.inbox.mailapp.util.AppConf;

/**
 * The host's part for tests: the process's start providers, the system's contacts and calendar providers, the
 * server replacement on this machine, the app's settings pointed at it, WorkManager in test mode, and an account signed in
 * with the server's tokens.
 */
public class TestServer {
    public final MailServer server = MailServer.start(0);
    public final Context app = RuntimeEnvironment.getApplication();
    public final AppConf appConf = new AppConf(app);

    public TestServer() {
        // Android starts the manifest's providers with the process; Robolectric only on first use.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "lv.inbox.mailapp.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "lv.inbox.mailapp.FacebookInitProvider");
        Robolectric.setupContentProvider(InitializationProvider.class, "lv.inbox.mailapp.androidx-startup");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("mapi_endpoint", server.baseUrl() + "/api/")
                .putString("login_endpoint", server.baseUrl())
                .commit();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Starts radicale (stop it after) and points the app's CalDAV setting at it. */
    public Radicale radicale() throws Exception {
        Radicale radicale = new Radicale();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("caldav_endpoint", radicale.baseUrl).commit();
        return radicale;
    }

    /** A contact as another app stores it; a null owner makes it one of the phone's own. */
    public void addContact(Account owner, String name, String email) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, owner == null ? null : owner.name);
        values.put(RawContacts.ACCOUNT_TYPE, owner == null ? null : owner.type);
        long id = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, values));
        String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, name}, {Email.CONTENT_ITEM_TYPE, email}};
        for (String[] row : rows) {
            if (row[1] == null) continue;
            values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, row[0]);
            values.put(Data.DATA1, row[1]);
            app.getContentResolver().insert(Data.CONTENT_URI, values);
        }
    }

    /** The browser engine's part, which Robolectric's WebView lacks: loads the URL, follows redirects, reports the page. */
    public void load(WebView view, String url) throws IOException {
        open(view, new Request.Builder().url(url).build());
    }

    /** The user signs in on the login page that the view shows. */
    public void submitLogin(WebView view, String email, String password) throws IOException {
        open(view, new Request.Builder().url(server.baseUrl() + "/oauth2/authorize")
                .post(new FormBody.Builder().add("email", email).add("password", password).build()).build());
    }

    private void open(WebView view, Request request) throws IOException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build().newCall(request).execute()) {
            String next = r.header("Location");
            if (next != null) {
                if (!client.shouldOverrideUrlLoading(view, next)) load(view, next);
                return;
            }
        }
        client.onPageStarted(view, request.url().toString(), null);
        client.onPageFinished(view, request.url().toString());
    }

    /** Signs in through the login form and token endpoint, and adds the account as the sign-in screen does. */
    public Account signIn(String email, String password) throws Exception {
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        String redirect = appConf.getOAuthRedirectUri();
        http.newCall(new Request.Builder().url(appConf.getFullAuthorizeEndpoint("s1")).build()).execute().close();
        String code;
        try (Response r = http.newCall(new Request.Builder().url(server.baseUrl() + "/oauth2/authorize").post(new FormBody.Builder()
                .add("email", email).add("password", password).add("redirect_uri", redirect).add("state", "s1").build()).build()).execute()) {
            code = HttpUrl.get(r.header("Location")).queryParameter("code");
        }
        JsonObject token;
        try (Response r = http.newCall(new Request.Builder().url(server.baseUrl() + "/oauth2/token").post(new FormBody.Builder()
                .add("grant_type", "authorization_code").add("code", code).add("client_id", appConf.getOAuthClientId())
                .add("redirect_uri", redirect).build()).build()).execute()) {
            token = JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
        Account account = new Account(email, appConf.getAccountType());
        AccountManager am = AccountManager.get(app);
        am.addAccountExplicitly(account, token.get("refresh_token").getAsString(), null);
        am.setAuthToken(account, appConf.getAccountType(), token.get("access_token").getAsString());
        return account;
    }

    /** The subjects of a folder on the server, oldest first. */
    public List<String> subjects(String mailbox, String folder) {
        return server.store.messages(mailbox, folder).stream().map(m -> (String) m.get("subject")).toList();
    }
}
