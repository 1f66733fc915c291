/*
 * Exposes the app's account authenticator to Android's AccountManager through a bound service:
 * onCreate builds one Authenticator, and onBind returns its binder. The authenticator answers
 * addAccount with an intent for the sign-in activity, and getAuthToken with a token from the
 * application component's AuthenticationHelper. Of the other requests, editProperties throws,
 * three return null, and hasFeatures reports false for every feature list.
 */
package lv.inbox.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import lv.inbox.mailapp.MailAppApplication;

/** Bound service that hands the system the app's account authenticator. */
public class AccountAuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        // Built once per service instance, so every bind returns the same binder.
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    /** Adding an account opens the sign-in screen; a token is the stored one, or a new one when none is stored. */
    public static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            Bundle result = new Bundle();
            // Returning an intent instead of an account makes AccountManager launch the sign-in
            // screen; the response rides along in the extras.
            result.putParcelable(AccountManager.KEY_INTENT, new Intent(context, InboxAccountAuthenticatorActivity.class)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
            return result;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // token() blocks: it returns the stored token, or trades the account password (the
            // refresh token) for a new pair over the network, so this call waits on that.
            result.putString(AccountManager.KEY_AUTHTOKEN, MailAppApplication.getComponent(context).authenticationHelper().token(account));
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Property editing is not offered; callers get an exception instead of a result
            // bundle.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // No features are supported, so any requested feature list is answered false.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
