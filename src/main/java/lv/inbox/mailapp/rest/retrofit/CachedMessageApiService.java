package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import lv.inbox.mailapp.rest.model.Message;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/** MailApiService.message through a client with an on-disk HTTP cache, so a message opened again loads from the cache. */
public interface CachedMessageApiService {
    interface Factory {
        CachedMessageApiService create(Account account);
    }

    @GET("mailboxes/{account}/message")
    Observable<Message> message(@Path("account") String account, @Query("folder") String folder, @Query("uid") long msguid,
                                @Query("format") String format, @Query("seen") boolean markSeen,
                                @Query("images") boolean remoteImages, @Query("maxBytes") long maxBytes);
}
