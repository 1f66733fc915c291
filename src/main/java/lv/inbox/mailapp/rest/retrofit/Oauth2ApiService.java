/*
 * Posts a form-encoded token request; the field map, such as one built by
 * Oauth2RequestParamBuilder, decides which grant is asked for.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.util.Map;

import lv.inbox.auth.AccessToken;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/** The OAuth2 token endpoint, relative to AppConf.getLoginEndPoint(). */
public interface Oauth2ApiService {
    @FormUrlEncoded
    @POST("oauth2/token")
    Observable<AccessToken> requestToken(@FieldMap Map<String, String> params);
}
