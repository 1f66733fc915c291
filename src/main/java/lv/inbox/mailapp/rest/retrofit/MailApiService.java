package lv.inbox.mailapp.rest.retrofit;

import java.io.File;
import java.util.Map;

import lv.inbox.mailapp.rest.model.Contact;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.GCMRegister;
import lv.inbox.mailapp.rest.model.MailboxInfo;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.model.Unsubscribe;
import lv.inbox.mailapp.versioncheck.VersionConstraint;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/** The mail REST API, relative to AppConf.getMapiEndpoint(). Folders go in the query, since their names hold "/". */
public interface MailApiService {
    @GET("mailboxes/{account}/folders")
    Observable<Folder[]> folders(@Path("account") String account);

    @POST("mailboxes/{account}/folders")
    Observable<Void> createFolder(@Path("account") String account, @Query("folder") String folder);

    @POST("mailboxes/{account}/folders/rename")
    Observable<Void> renameFolder(@Path("account") String account, @Query("folder") String folder, @Query("to") String to);

    @DELETE("mailboxes/{account}/folders")
    Observable<Void> deleteFolder(@Path("account") String account, @Query("folder") String folder);

    /** Turns new-mail push for the folder on or off. */
    @POST("mailboxes/{account}/folders/push")
    Observable<Void> folderPush(@Path("account") String account, @Query("folder") String folder, @Query("push") boolean push);

    @POST("mailboxes/{account}/folders/seen")
    Observable<Void> markAllAsRead(@Path("account") String account, @Query("folder") String folder);

    /** Changes since the given state; a state of -1 or an outdated uidvalidity gives the newest envelopes afresh. */
    @GET("mailboxes/{account}/qsync")
    Observable<FolderDelta> qsync(@Path("account") String account, @Query("folder") String mailbox,
                                  @Query("highestmodseq") long highestmodseq, @Query("uidvalidity") long uidvalidity);

    /** The envelopes older than uid "before", newest first. */
    @GET("mailboxes/{account}/envelopes")
    Observable<Envelope[]> envelopes(@Path("account") String account, @Query("folder") String folder,
                                     @Query("before") long before, @Query("limit") int limit);

    @GET("mailboxes/{account}/search")
    Observable<Envelope[]> search(@Path("account") String account, @Query("folder") String folder, @Query("query") String query);

    @GET("mailboxes/{account}/message")
    Observable<Message> message(@Path("account") String account, @Query("folder") String folder, @Query("uid") long msguid,
                                @Query("format") String format, @Query("seen") boolean markSeen,
                                @Query("images") boolean remoteImages, @Query("maxBytes") long maxBytes);

    @GET("mailboxes/{account}/message/eml")
    Observable<File> messageEmlAsByteStream(@Path("account") String account, @Query("folder") String folder, @Query("uid") long msguid);

    @POST("mailboxes/{account}/delete")
    Observable<Void> delete(@Path("account") String account, @Query("folder") String folder, @Query("uids") String uids);

    @POST("mailboxes/{account}/flag")
    Observable<Void> flag(@Path("account") String account, @Query("folder") String folder, @Query("uids") String uids,
                          @Query("flag") String flag, @Query("set") boolean set);

    @POST("mailboxes/{account}/move")
    Observable<Void> move(@Path("account") String account, @Query("folder") String folder, @Query("uids") String uids,
                          @Query("to") String to);

    @POST("mailboxes/{account}/purge")
    Observable<Void> purge(@Path("account") String account, @Query("folder") String folder);

    @POST("mailboxes/{account}/blocksender")
    Observable<Void> blockSender(@Path("account") String account, @Query("folder") String folder, @Query("uid") long msguid);

    @POST("mailboxes/{account}/notspam")
    Observable<Void> notSpam(@Path("account") String account, @Query("folder") String folder, @Query("uid") long msguid);

    @POST("mailboxes/{account}/reportspam")
    Observable<Void> reportSpam(@Path("account") String account, @Query("folder") String folder, @Query("uid") long msguid);

    @GET("mailboxes/{account}/unsubscribe")
    Observable<Unsubscribe> unsubscribe(@Path("account") String account, @Query("folder") String folder, @Query("uid") long msguid);

    /** Clears the folder's "recent" mark; the account is given as name@type. */
    @POST("mailboxes/{account}/clearrecent")
    Observable<Void> clearRecent(@Path("account") String accountAtType, @Query("folder") String folder);

    /** Sends the message (or saves it as a draft) and answers its envelope in INBOX/sent (INBOX/draft). */
    @POST("mailboxes/{account}/send")
    Observable<Envelope> send(@Path("account") String account, @Body Map<String, Object> message);

    @GET("mailboxes/{account}/contacts")
    Observable<Contact[]> contacts(@Path("account") String account);

    /** Stores a contact; one with the same email is updated instead. Answers the stored contact with its id. */
    @POST("mailboxes/{account}/contacts")
    Observable<Contact> saveContact(@Path("account") String account, @Body Contact contact);

    /** Registers this device's push token for the mailboxes in the registration. */
    @POST("mailboxes/{account}/push")
    Observable<Void> registerPush(@Path("account") String account, @Body GCMRegister register);
    /** The app versions the server accepts; asked without an account. */
    @GET("version")
    Observable<VersionConstraint> version();

    /** The mailbox of the given access token; email is a placeholder while signing in. */
    @GET("mailboxinfo")
    Observable<MailboxInfo> mailboxInfo(@Query("email") String email, @Query("access_token") String accessToken);
}
