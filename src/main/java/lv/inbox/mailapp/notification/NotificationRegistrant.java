package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;

import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.util.AndroidUtils;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Registers this device's push token with the mail server for the account's new mail. */
public class NotificationRegistrant {
    public interface Factory {
        NotificationRegistrant create(Account account);
    }

    public interface RegistrationListener {
        void onRegistration(String registrationId);

        void onError(Throwable e);
    }

    private final Context context;
    private final Account account;
    private final MailApiService mailApiService;

    public NotificationRegistrant(Context context, Account account, MailApiService mailApiService) {
        this.context = context;
        this.account = account;
        this.mailApiService = mailApiService;
    }

    /** The listener hears the token once the server has it, on the main thread. */
    public void registerAsync(RegistrationListener listener) {
        Observable.fromCallable(() -> Tasks.await(FirebaseMessaging.getInstance().getToken()))
                .flatMap(token -> mailApiService.registerPush(account.name,
                        AndroidUtils.getGCMRegister(token, context, Collections.singletonList(account.name))).map(x -> token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener::onRegistration, listener::onError);
    }
}
