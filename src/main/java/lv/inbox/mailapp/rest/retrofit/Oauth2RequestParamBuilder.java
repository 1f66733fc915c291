/*
 * Builds the form fields for the token endpoint. grant() starts every map with grant_type and
 * client_id from AppConf, and each public method adds the fields of its own grant. Every call
 * returns a new HashMap, so a caller may add fields to it.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.util.HashMap;
import java.util.Map;

import lv.inbox.mailapp.util.AppConf;

/** The form fields of the two token grants: an authorization code, and a refresh token. */
public class Oauth2RequestParamBuilder {
    private final AppConf appConf;

    public Oauth2RequestParamBuilder(AppConf appConf) {
        this.appConf = appConf;
    }

    public Map<String, String> accessTokenParamsByCode(String code) {
        Map<String, String> params = grant("authorization_code");
        params.put("code", code);
        // Only the code exchange sends a redirect URI; the refresh grant carries none.
        params.put("redirect_uri", appConf.getOAuthRedirectUri());
        return params;
    }

    public Map<String, String> accessTokenParamsByRefreshToken(String refreshToken) {
        Map<String, String> params = grant("refresh_token");
        params.put("refresh_token", refreshToken);
        return params;
    }

    private Map<String, String> grant(String type) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", type);
        params.put("client_id", appConf.getOAuthClientId());
        return params;
    }
}
