/*
 * Runs the sign-in flow that adds a mail account: a WebView loads an OAuth authorize page tagged
 * with a random state value, and Google and Facebook links are handed to native sign-in, whose
 * results are loaded back into the WebView as callback URLs. When a finished page carries a code
 * and the matching state, the code is exchanged for tokens, mailbox info is fetched, and the
 * account is created in AccountManager or has its password updated. A new account then gets a
 * welcome dialog, a contacts/calendar chooser that requests or reverts sync permissions, and an
 * optional contact import handed to a service. Later callbacks read fields set by earlier steps
 * (currentAccount, calendarExistOnServerSide, the dialogs and checkboxes), so the dialogs depend
 * on that order.
 */
package lv.inbox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.gemius.sdk.Config;
import com.github.dmstocking.optional.java.util.Optional;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import la.inbox.mailapp.R;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.model.MailboxInfo;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.Oauth2ApiService;
import lv.inbox.mailapp.rest.retrofit.Oauth2RequestParamBuilder;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.contacts.ContactImportListAdapter;
import lv.inbox.mailapp.sync.contacts.DefaultLocalAddressBook;
import lv.inbox.mailapp.sync.contacts.ExportContactResolver;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.LocalStorageException;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.GaTracker;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.v2.android.AccountAuthenticatorAppCompatActivity;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The Authenticator activity.
 */
public class InboxAccountAuthenticatorActivity extends AccountAuthenticatorAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Tagged Timber logger shared by every method and callback here.
     */
    public static final Timber.Tree log = Timber.tag("InboxAccountAuthenticatorActivity");
    /**
     * The injected fields stay null until onCreate runs the component's inject call, so nothing
     * before that call may use them.
     */
    @Inject
    public AccountManager accountManager;
    @Inject
    public NotificationRegistrant.Factory notificationRegistrantFactory;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject
    public AppConf appConf;
    @Inject
    public UserPrefs.Factory userPrefsFactory;
    @Inject
    public Prefs prefs;
    @Inject
    public LocalAddressBook.Factory localAddressBookFactory;
    @Inject
    public UserDataSyncer.Factory userDataSyncerFactory;
    @Inject
    public CaldavFacadeInterface.Factory caldavFacadeFactory;

    /**
     * Created in onCreate; it shows the authorize page and also loads the social callback URLs
     * built after native sign-in.
     */
    public AdvancedWebView webview;
    /**
     * A new random UUID on each onCreate; it is sent with the authorize URL, and onPageFinished
     * only accepts a code whose URL repeats it.
     */
    public String oauthState;
    public FullScreenLoadingProgress loading;
    /**
     * Created in onCreate before injection; onStart and onStop report activity start and stop
     * through it.
     */
    public GaTracker tracker;
    /**
     * Receives every activity result from onActivityResult so that the Facebook login button's
     * registered callback fires.
     */
    public CallbackManager mCallbackManager;
    /**
     * Built in onCreate to request a server auth code and the email; its sign-in intent is started
     * with request code 443.
     */
    public GoogleSignInClient mGoogleSignInClient;

    /**
     * Stays false until the asynchronous calendar lookup delivers true; if it fails or has not
     * finished when the chooser opens, the calendar row is hidden.
     */
    public boolean calendarExistOnServerSide;
    /**
     * Set by askEnablePermissions; permission callbacks, importContact and emptyContactsList read
     * it, so they need that method to have run first.
     */
    public Account currentAccount;

    /**
     * Created only when their step runs: contactImportDialog only in importContact, the chooser
     * only after the welcome dialog's continue button is pressed.
     */
    public Dialog welcomeDialog;
    public View chooseLayout;
    public Dialog contactImportDialog;
    public ListView listView;
    public ContactImportListAdapter importListAdapter;
    public CheckBox contactsCheckBox;
    public CheckBox calendarCheckBox;
    public Dialog contactsCalendarChooserDialog;

    /**
     * Handles request codes 1 (contacts) and 2 (calendar) for asking, checking, resolving and
     * reverting sync permissions.
     */
    @Inject
    public SyncPermissions permissions;

    @Override
    public void onStart() {
        super.onStart();
        tracker.trackActivityStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        tracker.trackActivityStop();
    }

    /**
     * Each call builds a new name by appending one space: "a@b" becomes "a@b ", then "a@b  ".
     * Starting from tries = 50, it recurses until tries reaches -1, so at most 52 names are tried.
     * It returns the name added, which replaces the real email as the account name, or null when
     * every try failed.
     */
    public final String accountAdder(Account account, String password, int tries){
        // On API 22 and later, any account already holding the spaced name is removed first, and
        // the outcome is written to the Crashlytics log.
        Account spacedAccount = new Account(account.name + " ", account.type);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean isRemoved = accountManager.removeAccountExplicitly(spacedAccount);
            FirebaseCrashlytics.getInstance().log("Try account removal: " + spacedAccount + ", result: " + isRemoved);
        }

        FirebaseCrashlytics.getInstance().log("Trying add account in fallback: " + spacedAccount);
        boolean isSuccessful = accountManager.addAccountExplicitly(spacedAccount, password, null);
        // The spaced account is passed on, so each recursive call adds one more space to the name
        // that just failed.
        if(!isSuccessful && tries >= 0){
            return accountAdder(spacedAccount, password, tries-1);
        }else{
            return isSuccessful ? spacedAccount.name : null;
        }
    }

    /**
     * Clears session cookies, the cache and the history, so the login page starts without the
     * previous session. Persistent cookies are not removed.
     */
    public final void resetWebView(WebView view) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            log.d("Using clearCookies code for API >=" + android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
            // On API 22 and later, session cookies are removed with no callback, and flush writes
            // the change to storage.
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } else {
            log.d("Using clearCookies code for API <" + android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
            // Older APIs need a CookieSyncManager around the removal, and its sync call persists
            // the change.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        view.clearCache(true);
        view.clearHistory();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // With readAgain false, default preference values are only written if they have not been
        // applied before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // The callback manager must exist before the hidden login button registers a callback and
        // before any activity result is forwarded to it.
        mCallbackManager = CallbackManager.Factory.create();

        loading = new FullScreenLoadingProgress(this);
        tracker = new GaTracker(this, getString(R.string.ga_trackingId));

        // Fills every @Inject field; appConf and the factories are first used on the lines after
        // this call.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);

        log.i("Starting task to retrieve request token.");
        // Logs the cookies the WebView holds for the authorize endpoint, built here with the
        // literal state "cookie".
        log.d("Cookies found: %s", CookieManager.getInstance().getCookie(appConf.getFullAuthorizeEndpoint("cookie")));
        setTitle(R.string.authorization);
        getSupportActionBar().hide();

        // Asks for a server auth code along with the email; onAfterGoogleAuthenticated later sends
        // that code to the login endpoint.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .build());

        webview = new AdvancedWebView(this);
        // The Facebook button is never shown. It sits inside the WebView only so that
        // shouldOverrideUrlLoading can start a login with performClick, asking for the email
        // permission.
        LoginButton mLoginButton = new LoginButton(this);
        mLoginButton.setPermissions(Arrays.asList("email"));
        mLoginButton.setVisibility(View.GONE);

        webview.addView(mLoginButton);

        // Runs before the first load so the authorize page does not reuse an earlier session.
        resetWebView(webview);
        /*Getting user-agent with the help of SDK*/
        final WebSettings settings = webview.getSettings();
        // The agent string is set whenever the SDK's callback delivers it, on the settings object
        // captured above.
        Config.getSdkUserAgent(getApplicationContext(), new Config.UserAgentCallback() {
            @Override
            public void onUserAgentResolved(String userAgent) {
                settings.setUserAgentString(userAgent);
            }
        });

        settings.setJavaScriptEnabled(true);
        // Multiple-window support must be on for onCreateWindow below to be called.
        settings.setSupportMultipleWindows(true);
        webview.setWebChromeClient(new WebChromeClient() {
            /**
             * Starts a native browser activity when {@link AdvancedWebView} wants to open a new window and returns always {@code false}
             */
            @Override
            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit test gives the URL of the link last touched, which is then opened in an
                // external activity.
                String remoteURL = view.getHitTestResult().getExtra();
                if (remoteURL != null) { // none for a window a script opens
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(remoteURL)));
                }
                return false;
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log.d("Loading url: " + url);
                // Google links start native sign-in instead. The result comes back through
                // onActivityResult with code 443, then handleSignInResult and
                // onAfterGoogleAuthenticated.
                if (url.startsWith("https://accounts.google.com/")) {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, 443);
                    return true;
                }
                // Unlike the Google check, this one matches the Facebook address anywhere in the
                // URL, not only at its start.
                if (url.contains("https://www.facebook.com/")) {
                    log.d("Login via facebook: " + url);

                    // Logging out an active token makes the button start a new login instead of
                    // reusing the old session.
                    if (com.facebook.AccessToken.isCurrentAccessTokenActive()) {
                        LoginManager.getInstance().logOut();
                    }

                    // A callback is registered on each intercepted Facebook link, before
                    // performClick starts the login; the login result reaches it through
                    // mCallbackManager.
                    mLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(@NonNull LoginResult loginResult) {
                            com.facebook.AccessToken accessToken = loginResult.getAccessToken();

                            // The callback URL carries the Facebook token and user id; loading it
                            // in the WebView lets the login server carry on toward the page with
                            // the authorization code.
                            String cbUrl = appConf.getLoginEndPoint() +
                                    "/social/facebook/callback?access_token=" + accessToken.getToken() + "&alternate_login=" + accessToken.getUserId();
                            webview.loadUrl(cbUrl);
                            // Only a provisional result; the account-adding subscriber sets the
                            // final result with the account extras.
                            setResult(RESULT_OK);
                        }

                        @Override
                        public void onCancel() {
                            log.d("Cancel login via facebook: " + url);
                            setResult(RESULT_CANCELED);
                        }

                        @Override
                        public void onError(@NonNull FacebookException error) {
                            log.e("Failed login via facebook", error);
                            // Optional turns a null message into an empty string, so contains
                            // cannot throw; only the 60-minute-delay error gets a dialog, and
                            // every other error gets a toast.
                            if (Optional.ofNullable(error.getMessage()).orElse("").contains("There is a 60-minute delay before new accounts can log in to any applications")) {
                                new AlertDialog.Builder(InboxAccountAuthenticatorActivity.this)
                                        .setMessage("There is a 60-minute delay before new accounts can log in to any applications. Please try again in an hour.")
                                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
                                        .show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Signup failed, "+error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    mLoginButton.performClick();
                    return true;
                }
                // Matching ignore_redirect URLs are opened in a browsable external activity. If
                // starting it throws, false lets the WebView load the URL itself.
                if (url.contains("www.webmail.example/?ignore_redirect=true")||url.contains("www.webmail.example/?ignore_redirect=1")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    try{
                        startActivity(intent);
                    }catch(Exception e){
                        return false;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The full-screen progress stays up from page start until onPageFinished hides it.
                loading.show();

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading.hide();
                log.d("InboxAccountAuthenticatorActivity onPageFinished: %s", url);
                // Both a code and this activity's own state are required. With oauthState "abc", a
                // URL with "code=x" and "state=abc" passes, while one with "state=zzz" is ignored.
                if (url.contains("code=") && url.contains("state=" + oauthState)) {
                    log.d("Found uri:" + url);
                    String code = extractCode(url);
                    log.d("Retrieved code");
                    Oauth2RequestParamBuilder authenticateParamBuilder = new Oauth2RequestParamBuilder(appConf);
                    // Exchanges the code for a token, then uses the access token to fetch mailbox
                    // info. flatMap pairs both into a Tuple so the subscriber gets them together;
                    // the network work runs on the io scheduler and the results on the main
                    // thread.
                    serviceBuilderFactory.create(appConf.getLoginEndPoint(), Optional.empty())
                            .build(Oauth2ApiService.class)
                            .requestToken(authenticateParamBuilder.accessTokenParamsByCode(code))
                            .flatMap(token -> serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.empty())
                                    .build(MailApiService.class)
                                    .mailboxInfo("authorizing@mail.example", token.getAccessToken())
                                    .map(mailboxInfo -> new Tuple<>(token, mailboxInfo)))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(value -> {
                                        MailboxInfo mailboxInfo = value.right;
                                        AccessToken token = value.left;

                                        // Holds the result extras returned to the caller; the
                                        // refresh token is stored as the account password under
                                        // PARAM_USER_PASS.
                                        final Intent intent = new Intent();
                                        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, appConf.getAccountType());
                                        intent.putExtra(AccountManager.KEY_AUTHTOKEN, token.getAccessToken());
                                        intent.putExtra("PARAM_USER_PASS", token.getRefreshToken());
                                        intent.putExtra("PARAM_IS_PLUS_USER", mailboxInfo.isPlus());
                                        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mailboxInfo.getEmail());

                                        // The email becomes the active user now; the fallback
                                        // below may replace it with a spaced name.
                                        prefs.setActiveUser(mailboxInfo.getEmail());
                                        Account account = new Account(mailboxInfo.getEmail(), appConf.getAccountType());

                                        final String password = intent.getStringExtra("PARAM_USER_PASS");
                                        final boolean isPlus = intent.getBooleanExtra("PARAM_IS_PLUS_USER", false);
                                        // An existing account is matched by name within the
                                        // account type.
                                        boolean isNewAccount = !accountExists(account);
                                        FirebaseCrashlytics.getInstance().log("Is adding new account: " + isNewAccount);

                                        if (isNewAccount) {
                                            // A default notification tone is only stored when none
                                            // is set yet.
                                            if (prefs.getNotificationTone() == null) {
                                                Uri notificationTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                prefs.setNotificationTone(notificationTone);
                                            }
                                            String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                                            String authTokenType = appConf.getAccountType();

                                            // If the add fails, the account under the plain email
                                            // is removed and accountAdder tries names with
                                            // trailing spaces, up to 52 of them.
                                            boolean isAdded = accountManager.addAccountExplicitly(account, password, null);
                                            if(!isAdded) {
                                                FirebaseCrashlytics.getInstance().log("Failed to add account, accountManager.addAccountExplicitly returned false");
                                                boolean isRemoved = accountManager.removeAccountExplicitly(account);
                                                FirebaseCrashlytics.getInstance().log("XYZ: account noy added, isRemoved before adder: " + isRemoved);
                                                String info = accountAdder(account, password, 50);

                                                // Null means every spaced name failed. In RxJava 1
                                                // an exception thrown in onNext reaches the
                                                // subscriber's error handler, which cancels and
                                                // finishes the activity.
                                                if(info == null) {
                                                    log.e("Failed after 10 trues, account not added");
                                                    throw new RuntimeException("Failed to add account :(");
                                                }else{
                                                    // From here on the spaced name replaces the email as
                                                    // the result's account name, as the active user and
                                                    // as the account used below.
                                                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, info);
                                                    prefs.setActiveUser(info);
                                                    account = new Account(info, appConf.getAccountType());
                                                    log.d("ADDED after fallback: " + info);
                                                }
                                            }

                                            // The access token is stored with the account type as
                                            // its token type.
                                            accountManager.setAuthToken(account, authTokenType, authToken);
                                            UserPrefs userPrefs = userPrefsFactory.create(account);
                                            userPrefs.setIsPlus(isPlus);
                                            // Marks the account syncable for the app's content
                                            // authority, which lets sync run for it.
                                            ContentResolver.setIsSyncable(account, appConf.getContentAuthority(), 1);

                                            UserDataSyncer userDataSyncer = userDataSyncerFactory.create(new UserAuthentication(account, authToken));
                                            // Runs beside the user data sync; its result is only
                                            // read when the welcome dialog's continue button
                                            // builds the chooser.
                                            isCalendarExistOnServerSide(account)
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe((askResult) -> {
                                                                calendarExistOnServerSide = askResult;
                                                            },
                                                            (error) -> log.e("calendar server ask error", error));
                                            // A copy is needed because account may be reassigned
                                            // above, so the lambda cannot capture it directly.
                                            Account finalAccount = account;
                                            // Once the server sync calls back, the welcome dialog
                                            // opens; the account result is only set when that
                                            // dialog runs onSelected.
                                            userDataSyncer.performSyncFromServerJava(InboxAccountAuthenticatorActivity.this, () -> {

                                                askEnablePermissions(finalAccount, () -> {
                                                    userPrefs.setCalendarPermissionAsked(true);
                                                    setAccountAuthenticatorResult(intent.getExtras());
                                                    setResult(RESULT_OK, intent);
                                                });
                                                return null;
                                            });
                                             log.e("Atuhenticated account: " + account);
                                            // Push registration runs asynchronously, and its
                                            // outcome is only logged.
                                            notificationRegistrantFactory.create(account).registerAsync(new NotificationRegistrant.RegistrationListener() {
                                                @Override
                                                public void onRegistration(String registrationId) {
                                                    log.d("Succefullty registered: " + registrationId);
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    log.e("Error registering with google", e);
                                                }
                                            });
                                        } else {
                                            // For an account that already exists, only the
                                            // password (the new refresh token) is updated, and the
                                            // activity finishes without dialogs.
                                            accountManager.setPassword(account, password);
                                            setAccountAuthenticatorResult(intent.getExtras());
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }

                                    }
                                    , throwable -> {
                                        // Any failure in the token, mailbox or account steps
                                        // cancels the authenticator result and closes the
                                        // activity.
                                        log.e("Got error, while adding account", throwable);
                                        Intent intent = new Intent();
                                        setResult(RESULT_CANCELED, intent);
                                        finish();
                                    }, () -> {

                                    }
                            );
                }
            }

            // Takes the text after "code=" up to any "#". For "…?state=s&code=abc#x", splitting on
            // "code=" gives "abc#x", and splitting that on "#" gives "abc".
            public final String extractCode(String url) {
                return url.split("code=")[1].split("#")[0];
            }
        });

        // A fresh state per activity instance; onPageFinished compares returned URLs against it.
        oauthState = UUID.randomUUID().toString();
        Map<String, String> headers = new HashMap<>();
        // The client id header goes with the first load, and addHttpHeader makes AdvancedWebView
        // send it on the loads that follow.
        headers.put("X-Client-Id", AndroidUtils.getId(getApplicationContext()));
        log.d("Loading URL: %s", appConf.getFullAuthorizeEndpoint(oauthState));
        webview.loadUrl(appConf.getFullAuthorizeEndpoint(oauthState), headers);
        webview.addHttpHeader("X-Client-Id", AndroidUtils.getId(getApplicationContext()));
        setContentView(webview);
    }

    /**
     * Shows the welcome dialog for the new account and stores it in currentAccount for later
     * callbacks. onSelected, which sets the authenticator result, runs on back, on accept, or
     * after contact import is chosen.
     */
    public final void askEnablePermissions(Account account, Runnable onSelected){
        currentAccount = account;
        welcomeDialog = new Dialog(this, R.style.DialogTheme);
        View v = LayoutInflater.from(this).inflate(R.layout.account_authenticatior, null);
        welcomeDialog.setContentView(v);
        Button nextButton =  (Button) v.findViewById(R.id.continue_button);
        welcomeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses the dialog and still runs onSelected, so the account result is
                // set before the activity finishes.
                if (keyCode == KeyEvent.KEYCODE_BACK ) {
                    dialog.dismiss();
                    onSelected.run() ;
                    finish();
                    return true;
                }
                return false;
            }
        });

        // Each press of continue builds a new chooser dialog and rebinds the checkbox fields to
        // its views.
        nextButton.setOnClickListener(next->{
                    contactsCalendarChooserDialog = new Dialog(this, R.style.DialogTheme);
                    chooseLayout = LayoutInflater.from(this).inflate(R.layout.account_auth_choose, null);
                    contactsCalendarChooserDialog.setContentView(chooseLayout);
                    Button acceptButton =  (Button) chooseLayout.findViewById(R.id.accept_button);
                    contactsCheckBox = (CheckBox) chooseLayout.findViewById(R.id.contacts_checkBox);
                    calendarCheckBox = (CheckBox) chooseLayout.findViewById(R.id.calendar_checkBox);

                    // INVISIBLE hides the calendar option but keeps its space in the layout.
                    if(!calendarExistOnServerSide){
                        chooseLayout.findViewById(R.id.calendar_checkBox).setVisibility(View.INVISIBLE);
                        chooseLayout.findViewById(R.id.calendar_image).setVisibility(View.INVISIBLE);
                        chooseLayout.findViewById(R.id.calendar_textView).setVisibility(View.INVISIBLE);
                    }
                    // 1 = contacts, 2 = calendar
                    contactsCheckBox.setOnClickListener(cont -> {
                        if(contactsCheckBox.isChecked()) {
                            permissions.ask(1, this);
                        } else {
                            permissions.revert(1, currentAccount);
                        }
                    });
                    calendarCheckBox.setOnClickListener(cal -> {
                        if(calendarCheckBox.isChecked()) {
                            permissions.ask(2, this);
                        } else {
                            permissions.revert(2, currentAccount);
                        }

                    });

                    acceptButton.setOnClickListener(acc -> {
                        // Import is offered only when the contacts permission is held and the box
                        // is checked. In that case the activity stays open until the import
                        // dialog's buttons call closeAllDialogs.
                        boolean result = permissions.checkPermissions(getApplicationContext(), 1);

                        if(result && contactsCheckBox.isChecked()) {
                            importContact();
                            onSelected.run();
                        } else {
                            onSelected.run();
                            closeContactAndWelcomeDialogs();
                            finish();
                        }
                    });

                    contactsCalendarChooserDialog.show();

                }
        );
        welcomeDialog.show();
    }

    /**
     * Emits true when the CalDAV facade finds at least one calendar for the account. The work runs
     * when subscribed, on whatever scheduler the caller picks.
     */
    public final Observable<Boolean> isCalendarExistOnServerSide(Account account){
        return Observable.create(subscribe -> {
            try {
                CaldavFacadeInterface caldavFacadeInterface = caldavFacadeFactory.create(account, getContentResolver().acquireContentProviderClient("la.inbox.provider"));
                subscribe.onNext(caldavFacadeInterface.getCalendarList(this).getCalendarList().size() > 0);
            } catch (Exception e) {
                // Exceptions from acquiring the provider client or listing calendars reach the
                // caller's error handler, which only logs them.
                subscribe.onError(e);
            }
            subscribe.onCompleted();
        });
    }

    /**
     * Back on the login page cancels the authenticator result and closes the activity.
     */
    @Override
    public void onBackPressed() {
        log.d("BACK PRESSED XXXXXXX");
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When resolve returns false, the settings snackbar is shown, the grant is reverted and
        // the matching box is unchecked; any request code other than 1 is handled as calendar.
        if(!this.permissions.resolve(requestCode, currentAccount, permissions, grantResults)) {
            permissionDialog();
            if(requestCode == 1) {
                this.permissions.revert(requestCode, currentAccount);
                contactsCheckBox.setChecked(false);
            } else {
                this.permissions.revert(requestCode, currentAccount);
                calendarCheckBox.setChecked(false);
            }
        }
    }
    /**
     * Anchored to the chooser layout, so it needs the chooser to have been built. It stays up for
     * 4000 ms, and its action opens this app's details screen in system settings.
     */
    public final void permissionDialog(){
        Snackbar snackbar = Snackbar
                .make(chooseLayout, R.string.permission_access, 4000)
                .setAction(R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            } });
        snackbar.show();
    }

    /**
     * Lists accounts that could supply contacts. A null entry is placed first, then every account
     * except the current one that has at least one contact; accounts that throw
     * LocalStorageException are left out.
     */
    public final void importContact(){
        contactImportDialog = new Dialog(this, R.style.DialogTheme);
        View v = LayoutInflater.from(this).inflate(R.layout.account_import_synchronize, null);
        Account[] accounts = AccountManager.get(this).getAccounts();
        List<Account> accountList = new ArrayList<>();

        accountList.add(null);
        for (Account account : accounts){
            try {
                // The current account is skipped only when both name and type match.
                if (!(account.name.equals(currentAccount.name) && account.type.equals(currentAccount.type)) && !emptyContactsList(account))
                    accountList.add(account);
            }catch (LocalStorageException e){
                    log.d("LocalStorageException exception in getting contacts from account" + account.name);
            }
        }


        importListAdapter = new ContactImportListAdapter(this, R.layout.import_contacts_layout);
        importListAdapter.addAll(accountList.toArray(new Account[accountList.size()]));
        listView = (ListView) v.findViewById(R.id.contact_list);
        listView.setAdapter(importListAdapter);
        listView.setPadding(0,0,0,0);

        Button importButton =  (Button) v.findViewById(R.id.continue_button);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        contactImportDialog.setContentView(v);
        // The import service starts only if at least one account is selected, but either way every
        // dialog closes and the activity finishes.
        importButton.setOnClickListener(impBtn ->{
            List<Account> selectedImportList = importListAdapter.getImportContactsList();
            if(!selectedImportList.isEmpty()) {
                importFrom(currentAccount, selectedImportList.toArray(new Account[selectedImportList.size()]));
                log.d("Import contact finished");
            }
            closeAllDialogs();
        });

        cancelButton.setOnClickListener(canBtn ->{
            closeAllDialogs();
            log.d("Import contact canceled");
        });
        contactImportDialog.show();
    }

    public final void closeContactAndWelcomeDialogs(){
        contactsCalendarChooserDialog.dismiss();
        welcomeDialog.dismiss();
    }

    public final void closeAllDialogs() {
        closeContactAndWelcomeDialogs();
        contactImportDialog.dismiss();
        finish();
    }


    /**
     * The import runs outside the activity: ContactManageService gets an action_import intent
     * carrying the source accounts and the target account.
     */
    public final void importFrom( Account importTo, Account[] importFrom){
        Intent intent = new Intent(InboxAccountAuthenticatorActivity.this, ContactManageService.class);
        intent.setAction("action_import");
        intent.putExtra("key_import_from", importFrom);
        intent.putExtra("key_import_to", importTo);
        startService(intent);
    }

    /**
     * Builds an address book bound to currentAccount. With read-contacts permission it reads the
     * contacts provider directly; otherwise it uses the factory's export book. Returns true when
     * no contacts are found for the given account.
     */
    public final boolean emptyContactsList(Account account) throws LocalStorageException{
        LocalAddressBook localAddressBook;
        if (AndroidUtils.hasReadContactsPerm(this)) {
            localAddressBook = new DefaultLocalAddressBook(currentAccount, getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI), new ExportContactResolver(currentAccount));

        } else {
            localAddressBook = localAddressBookFactory.createForExport(currentAccount);
        }
        return localAddressBook.findByAccount(account).length == 0;
    }

    /**
     * Compares names exactly within the account's type, so a spaced name such as "a@b " does not
     * match "a@b".
     */
    public final boolean accountExists(Account account) {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(account.type);

        for (Account acc : accounts) {
            if (acc.name.equals(account.name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the Facebook callback manager first, since the hidden login
        // button reports through it.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // 443 is the request code used when the Google sign-in intent was started in
        // shouldOverrideUrlLoading.
        if (requestCode == 443) {
            log.d("result:  + data");
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed; that case only shows a toast, and the
     * WebView stays on its current page.
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            onAfterGoogleAuthenticated(account);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            log.w("signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, "Signup failed, "+e.getMessage()+", code "+e.getStatusCode(), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Sends the server auth code to the login endpoint's Google callback in the WebView; the
     * server then carries on toward the page with the code that onPageFinished handles.
     */
    public final void onAfterGoogleAuthenticated(GoogleSignInAccount account) {
        log.d("onAfterGoogleAuthenticated: " + account);
        String navigateTo = appConf.getLoginEndPoint()+"/social/google/callback?" +
                "code="+account.getServerAuthCode()+"&" +
                "client_id=YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com&" +
                "scope=email+profile+https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.email+openid+https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.profile&"+
                "authuser=1&prompt=none";

        log.d("Loading url, after google auth");
        webview.loadUrl(navigateTo);
    }

    /**
     * Pairs the token response (left) with the mailbox info (right) so both pass through one Rx
     * emission.
     */
    public static class Tuple<X, Y> {
        public final X left;
        public final Y right;

        public Tuple(X x, Y y) {
            this.left = x;
            this.right = y;
        }
    }



}
