// Stand-in for the Gemius audience SDK's Config (the SDK is not served here): keeps the app info
// and logging switch, and resolves the user agent as the system WebView's default one.
package com.gemius.sdk;

import android.content.Context;
import android.webkit.WebSettings;

public class Config {
    public static String appName;
    public static String appVersion;
    public static boolean loggingEnabled;

    public interface UserAgentCallback {
        void onUserAgentResolved(String userAgent);
    }

    public static void setAppInfo(String name, String version) {
        appName = name;
        appVersion = version;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void getSdkUserAgent(Context context, UserAgentCallback callback) {
        callback.onUserAgentResolved(WebSettings.getDefaultUserAgent(context) + " " + appName + "/" + appVersion);
    }
}
