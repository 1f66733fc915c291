/*
 * Each build() call makes a child OkHttpClient from the shared one, adds bearer handling when an
 * account is present, and wraps the result in a Retrofit with the current converter and RxJava
 * call adapters. setConverterFactory affects only the services built after it is called, because
 * build() reads the field every time. The base URL is normalised once, in the constructor.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import com.github.dmstocking.optional.java.util.Optional;

import lv.inbox.auth.AuthenticationHelper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST services of one endpoint. With an account, each request carries its bearer
 * token, and a 401 answer gets the token renewed and the request sent once more.
 */
public class ServiceBuilder {
    public interface Factory {
        ServiceBuilder create(String baseUrl, Optional<Account> account);
    }

    private final OkHttpClient client;
    private final AuthenticationHelper authenticationHelper;
    private final String baseUrl;
    private final Optional<Account> account;
    private Converter.Factory converterFactory = GsonConverterFactory.create();

    public ServiceBuilder(OkHttpClient client, AuthenticationHelper authenticationHelper, String baseUrl, Optional<Account> account) {
        this.client = client;
        this.authenticationHelper = authenticationHelper;
        // Retrofit rejects a base URL that does not end in "/"; a base ending in "api/v1" becomes
        // "api/v1/", so relative paths such as "mailboxes/..." resolve beneath it.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.account = account;
    }

    public ServiceBuilder setConverterFactory(Converter.Factory converterFactory) {
        this.converterFactory = converterFactory;
        return this;
    }

    public <T> T build(Class<T> service) {
        // newBuilder keeps the shared client's pool and settings, so adding interceptors here
        // leaves the shared client unchanged.
        OkHttpClient.Builder http = client.newBuilder();
        if (account.isPresent()) {
            Account user = account.get();
            // The token is looked up on every request, so a renewed token is used at once.
            http.addInterceptor(chain -> chain.proceed(bearer(chain.request(), authenticationHelper.token(user))));
            http.authenticator((route, response) -> {
                String refused = response.request().header("Authorization");
                // A prior response means this 401 answers the request that was already retried, so
                // giving up here ends the loop. No Authorization header means there is no token to
                // renew.
                if (response.priorResponse() != null || refused == null) {
                    return null;
                }
                // refresh gets the refused token without its "Bearer " prefix, and the request is
                // re-sent with the token it returns.
                return bearer(response.request(), authenticationHelper.refresh(user, refused.substring("Bearer ".length())));
            });
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(http.build())
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(service);
    }

    private static Request bearer(Request request, String token) {
        return request.newBuilder().header("Authorization", "Bearer " + token).build();
    }
}
