/*
 * Holds the access and refresh token pair Gson reads from the token endpoint's JSON, keyed by the
 * snake_case names in SerializedName; it has getters only.
 */
package lv.inbox.auth;

import com.google.gson.annotations.SerializedName;

/** The OAuth token pair the token endpoint answers. */
public class AccessToken {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
