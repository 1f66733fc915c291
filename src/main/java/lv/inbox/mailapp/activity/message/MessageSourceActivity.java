/*
 * Shows the server's raw copy of one message as selectable, scrollable text. The folder and uid
 * come from intent extras. The fetch and the UTF-8 read run on the io scheduler, and the text is
 * set on the main thread. The single subscription is cancelled in onDestroy.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.File;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.converter.FileConverterFactory;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import okio.BufferedSource;
import okio.Okio;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** The raw source of the message FOLDER_KEY / MSGUID_KEY of the account named by ACTIVE_USER, as the server sends it. */
public class MessageSourceActivity extends AppStateFragmentActivity {
    private static final String TAG = MessageSourceActivity.class.getSimpleName();

    @Inject public AppConf appConf;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;

    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MailAppApplication.getComponent(this).inject(this);
        setTitle(R.string.show_source);
        // The view is built in code: a selectable TextView inside a ScrollView, so long sources
        // can be scrolled and copied.
        TextView source = new TextView(this);
        source.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(source);
        setContentView(scroll);

        // The account is named only by the ACTIVE_USER extra. This screen has no fallback to the
        // saved user.
        Account account = new Account(getIntent().getStringExtra(Prefs.ACTIVE_USER), appConf.getAccountType());
        // A fixed name in the cache dir, so every opening reuses the same file.
        File file = new File(getCacheDir(), "source.eml");
        // Built with the account, unlike the version check in MainActivity, so the request is made
        // as that user.
        subscription = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                .setConverterFactory(FileConverterFactory.create(file))
                .build(MailApiService.class)
                .messageEmlAsByteStream(account.name, getIntent().getStringExtra("FOLDER_KEY"), getIntent().getLongExtra("MSGUID_KEY", 0))
                .flatMap(eml -> Observable.fromCallable(() -> {
                    // try-with-resources closes the source once the whole body has been read as
                    // UTF-8.
                    try (BufferedSource in = Okio.buffer(Okio.source(eml))) {
                        return in.readUtf8();
                    }
                }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(source::setText, e -> Log.e(TAG, "Failed to load the message source", e));
    }

    @Override
    protected void onDestroy() {
        // Prevents setText on a view of a destroyed activity.
        subscription.unsubscribe();
        super.onDestroy();
    }
}
