package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import lv.inbox.mailapp.rest.model.Alias;
import lv.inbox.mailapp.rest.model.Signature;
import retrofit2.http.GET;
import retrofit2.http.Path;
import rx.Observable;

/** The sender identities and signatures of the signed-in mailbox (the one of the bearer token). */
public interface IdentityApiService {
    interface Factory {
        IdentityApiService create(Account account);
    }

    @GET("identities")
    Observable<Alias> readAlias();

    @GET("signatures/{id}")
    Observable<Signature> signatureById(@Path("id") int signatureId);
}
