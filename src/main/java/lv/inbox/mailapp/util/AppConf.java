package lv.inbox.mailapp.util;

import android.content.Context;
import android.preference.PreferenceManager;

import lv.inbox.mailapp.R;

/**
 * Server addresses and fixed app values. Each address comes from the app's resources unless the
 * default SharedPreferences hold an override under the resource's name (e.g. "mapi_endpoint").
 */
public class AppConf {
    private final Context context;

    public AppConf(Context context) {
        this.context = context;
    }

    private String setting(int resId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getResources().getResourceEntryName(resId), context.getString(resId));
    }

    /** The mail REST API base URL, ending in "/". */
    public String getMapiEndpoint() {
        return setting(R.string.mapi_endpoint);
    }

    /** The login server base URL, without a trailing "/". */
    public String getLoginEndPoint() {
        return setting(R.string.login_endpoint);
    }

    public String getFullAuthorizeEndpoint(String state) {
        return getLoginEndPoint() + "/oauth2/authorize?response_type=code&client_id=" + getOAuthClientId()
                + "&redirect_uri=" + getOAuthRedirectUri() + "&state=" + state;
    }

    /** The CalDAV server base URL, ending in "/"; an account's calendars are under its name there. */
    public String getCaldavEndpoint() {
        return setting(R.string.caldav_endpoint);
    }

    public String getOAuthClientId() {
        return context.getString(R.string.oauth_client_id);
    }

    /** Where the login page sends the browser back with the code and state. */
    public String getOAuthRedirectUri() {
        return getLoginEndPoint() + "/oauth2/done";
    }

    public String getAccountType() {
        return context.getString(R.string.account_type);
    }

    public String getContentAuthority() {
        return context.getString(R.string.content_authority);
    }

    public long getMaxMessageSize() {
        return context.getResources().getInteger(R.integer.max_message_size_mb) * 1024L * 1024L;
    }

    public boolean isNewContactSyncEnabled() {
        return context.getResources().getBoolean(R.bool.new_contact_sync);
    }
}
