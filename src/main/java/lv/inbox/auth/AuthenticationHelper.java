package lv.inbox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.github.dmstocking.optional.java.util.Optional;

import lv.inbox.mailapp.rest.retrofit.Oauth2ApiService;
import lv.inbox.mailapp.rest.retrofit.Oauth2RequestParamBuilder;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import okhttp3.OkHttpClient;
import rx.Observable;

/**
 * The access tokens of the accounts. A token is kept in AccountManager as the auth token; the
 * refresh token is the account's password, and trading it in gives a new pair.
 */
public class AuthenticationHelper {
    private final AccountManager accountManager;
    private final AppConf appConf;
    private final Prefs prefs;
    private final OkHttpClient client;
    private Account cachedAccount;

    public AuthenticationHelper(AccountManager accountManager, AppConf appConf, Prefs prefs, OkHttpClient client) {
        this.accountManager = accountManager;
        this.appConf = appConf;
        this.prefs = prefs;
        this.client = client;
    }

    public Observable<String> getAccessToken(Account account, Activity activity) {
        return getAccessTokenSync(account);
    }

    public Observable<String> getAccessTokenSync(Account account) {
        return Observable.fromCallable(() -> token(account));
    }

    /** The account last asked for, else the active user's account. */
    public Account getCachedAccount() {
        if (cachedAccount == null) {
            for (Account account : accountManager.getAccountsByType(appConf.getAccountType())) {
                if (cachedAccount == null || account.name.equals(prefs.getActiveUser())) {
                    cachedAccount = account;
                }
            }
        }
        return cachedAccount;
    }

    /** The stored token, or a new one when none is stored. */
    public synchronized String token(Account account) {
        cachedAccount = account;
        String token = accountManager.peekAuthToken(account, appConf.getAccountType());
        return token != null ? token : refresh(account, null);
    }

    /** A new token in place of the refused one; when another call already replaced it, that newer token. */
    public synchronized String refresh(Account account, String refusedToken) {
        String current = accountManager.peekAuthToken(account, appConf.getAccountType());
        if (current != null && !current.equals(refusedToken)) {
            return current;
        }
        AccessToken pair = new ServiceBuilder(client, this, appConf.getLoginEndPoint(), Optional.empty())
                .build(Oauth2ApiService.class)
                .requestToken(new Oauth2RequestParamBuilder(appConf).accessTokenParamsByRefreshToken(accountManager.getPassword(account)))
                .toBlocking().single();
        accountManager.setPassword(account, pair.getRefreshToken());
        accountManager.setAuthToken(account, appConf.getAccountType(), pair.getAccessToken());
        return pair.getAccessToken();
    }
}
