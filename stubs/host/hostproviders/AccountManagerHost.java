// Host replacement, not app code: Robolectric's AccountManager adds no account through an app's
// authenticator. As Android does, this one binds the authenticator service that the manifest declares,
// asks it to add the account and starts the screen it answers with from the calling activity.
package hostproviders;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class AccountManagerHost extends ShadowAccountManager {
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        try {
            String service = app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name;
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER); // the system's own
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                    .buildService(Class.forName(service).asSubclass(Service.class), bind).create().get().onBind(bind));
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    // the screen to start; the account's own result comes later, when the screen finishes
                    if (result.containsKey(AccountManager.KEY_INTENT)) {
                        activity.startActivity(result.getParcelable(AccountManager.KEY_INTENT));
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                }
            }, accountType, authTokenType, requiredFeatures, options);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
