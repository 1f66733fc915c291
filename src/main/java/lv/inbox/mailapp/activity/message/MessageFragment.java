/*
 * Shows one mail message: header fields come from the envelope in the fragment arguments, and the
 * body is fetched from the mail API and rendered in a WebView. The screen also offers actions for
 * attachments, reply, forward, moving and hiding. onCreate injects dependencies and reads
 * FragmentArgs, and onCreateView fills the header and starts loadMessage. loadMessage sets the
 * message field, which the menu, reply, forward, source, navigation and attachment-list paths read
 * later. WebView requests to the API endpoint and attachment downloads send the account token as a
 * bearer header. The menu's folder actions and remote-images item depend on menuPrepared and
 * imageInMessage, which each completed load resets or sets.
 */
package lv.inbox.mailapp.activity.message;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.esafirm.rxdownloader.RxDownloader;
import com.gemius.sdk.Config;
import com.github.dmstocking.optional.java.util.Optional;
import com.jakewharton.rxbinding.view.RxView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.PermissionGranted;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.activity.message.attachment.AttachmentListDialogFragment;
import lv.inbox.mailapp.activity.main.FragmentArgs;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.Attachment;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.rest.retrofit.converter.FileConverterFactory;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.StringUtils;
import lv.inbox.mailapp.widget.BubbleSpan;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.MoveToDialogFragmentBuilder;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MessageFragment extends InboxFragment implements PermissionGranted {
    /**
     * Request code passed to askPermissionOn for the storage permission; onPermissionGranted
     * ignores every other code.
     */
    public static final int MY_PERMISSIONS_REQUEST_DOWNLOAD_ATTACH = 2;
    private static final String SHOW_REMOTE_IMAGES = MessageFragment.class.getName() + ".SHOW_REMOTE_IMAGES";
    /**
     * Matches either the listed host or an "<img" tag anywhere in the raw message text; a hit sets
     * imageInMessage.
     */
    private static final Pattern IMAGE_IN_MESSAGE = Pattern.compile("https://b.adbox.lv|<img");
    private static final String TAG = MessageFragment.class.getName();

    private Timber.Tree log = Timber.tag("MessageFragment");

    private AttachmentListDialogFragment attachmentDialog;
    private WebView webView;
    /**
     * Set on each completed load from IMAGE_IN_MESSAGE and read by onPrepareOptionsMenu to decide
     * whether the remote-images item is shown.
     */
    private boolean imageInMessage;
    private Button showRemoteImagesButton;
    private Envelope envelope;
    /**
     * Null until loadMessage delivers. Reply, forward, showMessageSource, the else branch of
     * showMainActivity and onPermissionGranted all read it, so they depend on a finished load.
     */
    private Message message;
    /**
     * Folder key from the arguments, handed to the move dialog.
     */
    private String folder;
    private FragmentArgs fragArgs;

    private TextView attachmentCount;
    private TextView showAttachments;
    private LinearLayout showAttachmentsContainer;
    private TextView showDetails;
    private LinearLayout messageDetails;
    private ConstraintLayout failedAuthNotification;

    @Inject
    public CachedMessageApiService.Factory cachedMessageApiServiceFactory;
    @Inject
    public UriDownloader.Factory urlDownloaderFactory;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;

    @Inject
    public FolderActionDispatch.Factory folderActions;
    @Inject
    public RXEnvelopeDataSource.Factory rxenvelopeDatasource;
    @Inject
    public OkHttpClient okHttpClientBuilder;

    /**
     * Row id of the envelope in the local store, taken from the arguments. It is used to reload
     * the envelope, build folder actions, move the message and hide it.
     */
    private long rowid;
    /**
     * Full-screen progress shown by forwardAsAttachment and hidden in onPause.
     */
    private FullScreenLoadingProgressWithBytesLoaded loading;

    /**
     * Opens a finished download; OnAttachmentShowClicked registers it per download only when
     * isPost10() is true. It unregisters itself before doing anything else, so each registration
     * handles a single broadcast.
     */
    public BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(attachmentDownloadCompleteReceive);
            }
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing id extra gives 0, which is passed on unchanged to the DownloadManager
                // lookups below.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                // The URI and MIME type come from DownloadManager's own record of the finished
                // file, not from the attachment model.
                Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                String mime = downloadManager.getMimeTypeForDownloadedFile(downloadId);
                try {
                    Intent view = new Intent();
                    view.setAction(Intent.ACTION_VIEW);
                    // The read-permission flag lets the external viewer open the URI without its
                    // own storage access.
                    view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    view.setDataAndType(uri, mime);

                    context.startActivity(view);
                } catch (ActivityNotFoundException e) {
                    new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.attachment_handler_not_found_for_type) + ": " + mime.toLowerCase())
                        .setNeutralButton(R.string.ok, (dialog, id) -> {
                        })
                        .show();
                }
            }
        }
    };
    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come first because later steps and lifecycle methods use the injected
        // factories and client.
        MailAppApplication.getComponent(getContext()).inject(this);

        this.fragArgs = FragmentArgs.newInstance(this);
        // The loading dialog is bound to the host activity, which is already attached when
        // onCreate runs.
        this.loading = new FullScreenLoadingProgressWithBytesLoaded(getActivity());
        // Without this the fragment would not receive onPrepareOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // Hides the progress so it does not stay over the screen after the fragment leaves the
        // foreground.
        this.loading.hide();

        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // That is the common case here: the receiver removes itself after one broadcast and is
        // registered only for the isPost10() show flow.
        try {
            getActivity().unregisterReceiver(attachmentDownloadCompleteReceive);
        } catch (IllegalArgumentException notRegistered) {
        }
        super.onDestroy();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The header below is built entirely from this serialized envelope, while the body is
        // loaded separately by rowid, so the two can come from different snapshots.
        envelope = (Envelope) args.getSerializable(EnvelopeListFragment.MESSAGE_ENVELOPE);
        rowid = args.getLong(EnvelopeListFragment.ENVELOPE_ROWID);
        folder = args.getString("FOLDER_KEY");

        final View view = inflater.inflate(R.layout.message_view_layout, container, false);
        this.attachmentCount = (TextView) view.findViewById(R.id.attachments_label);
        ImageView flagImageView = (ImageView) view.findViewById(R.id.message_view_flag);

        ImageView importantMark = view.findViewById(R.id.message_view_important);
        if (envelope.isImportant()) {
            importantMark.setVisibility(View.VISIBLE);
        } else {
            importantMark.setVisibility(View.GONE);
        }
        flagImageView.setVisibility(View.VISIBLE);

        // Answered takes precedence over forwarded when both flags are set; with neither, the flag
        // view made visible above is hidden again.
        if (envelope.isAnswered()) {
            flagImageView.setImageDrawable(getResources().getDrawable(R.drawable.dot_replied));
        } else if (envelope.isForwarded()) {
            flagImageView.setImageDrawable(getResources().getDrawable(R.drawable.dot_forwarded));
        } else {
            flagImageView.setVisibility(View.GONE);
        }

        TextView fromView = (TextView) view.findViewById(R.id.message_view_from);
        TextView fromLabelView = (TextView) view.findViewById(R.id.from_label_textview);
        TextView subjectView = (TextView) view.findViewById(R.id.message_view_subject);
        TextView toView = (TextView) view.findViewById(R.id.message_view_to);

        TextView ccView = (TextView) view.findViewById(R.id.message_view_cc);


        TextView dateView = (TextView) view.findViewById(R.id.message_view_date_recieved);
        this.webView = (WebView) view.findViewById(R.id.message_content_view);

        // Access Token needed to support loading inline attachments
        authenticationHelper.getAccessToken(
            authenticationHelper.getCachedAccount(),
            getActivity()
        ).forEach(token -> {
            // The client is installed inside forEach, so only once a token arrives, and it keeps
            // that one token for every request it intercepts.
            this.webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        //remove access_token from url so that it doesnt appear in the logs
                        String logUrl = url.replaceFirst("access_token=[^&]+&", "");

                        log.d("Requesting to load: " + logUrl);

                        // Only URLs under the API endpoint are fetched here with the bearer
                        // header; all others take default handling. The check uses the stripped
                        // URL, e.g. "x?access_token=abc&id=7" becomes "x?id=7", and that stripped
                        // URL is also the one fetched.
                        if (!logUrl.startsWith(appConf.getMapiEndpoint()))
                            return super.shouldInterceptRequest(view, logUrl);

                        log.d("Loading: " + logUrl);

                        // The WebView calls shouldInterceptRequest on a background thread, so the
                        // blocking execute() below does not run on the UI thread. Any exception
                        // falls back to default loading of the stripped URL.
                        try {
                            // A new Cache and client are built for each intercepted request, all
                            // over the same "http_cache" directory in the app cache; 50 * 1024 *
                            // 1024 * 20 is 1,048,576,000 bytes.
                            Cache cache = new Cache(
                                new File(getContext().getCacheDir(), "http_cache"),
                                50 * 1024 * 1024 * 20 // 1 Gb
                            );

                            OkHttpClient client = new OkHttpClient.Builder()
                                .cache(cache)
                                .build();

                            Headers headers = new Headers.Builder()
                                .add("Authorization", "Bearer " + token)
                                .build();

                            // A 30-day maxAge lets OkHttp answer from that cache with any stored
                            // response up to 30 days old instead of going to the network.
                            Request request = new Request.Builder()
                                .url(logUrl)
                                .get()
                                .headers(headers)
                                .cacheControl(new CacheControl.Builder().maxAge(30, TimeUnit.DAYS).build())
                                .build();

                            Response response = client.newCall(request).execute();

                            log.d("Loaded, response code: " + response.code());

                            // Type, charset and stream stay null when the body or its Content-Type
                            // is missing, and are passed on as null.
                            String contentTypeValue = null;
                            String encodingValue = null;
                            InputStream data = null;
                            ResponseBody body = response.body();

                            if (body != null) {
                                MediaType contentType = body.contentType();

                                if (contentType != null) {
                                    contentTypeValue = contentType.toString();
                                    // A charset exists only when the header names one: "text/html;
                                    // charset=utf-8" gives "UTF-8", while "image/png" leaves
                                    // encodingValue null.
                                    Charset encoding = contentType.charset();

                                    if (encoding != null)
                                        encodingValue = encoding.toString();
                                }

                                // The stream is handed over unread, so the body flows to the
                                // WebView instead of being buffered here.
                                data = body.byteStream();
                            }
                            log.d("Loaded: " + logUrl + ", contentTypeValue=" + contentTypeValue + ", encodingValue=" + encodingValue);

                            return new WebResourceResponse(contentTypeValue, encodingValue, data);
                        } catch (Exception e) {
                            log.e("Failed to load custom resource, falling back to default", e);

                            return super.shouldInterceptRequest(view, logUrl);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // Returning true keeps tapped links out of the WebView; they go to an
                        // external browsable activity instead.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(url));

                        try {
                            // Links in a message whose envelope folder equals "INBOX/spam", in any
                            // letter case, are blocked with a dialog and still consumed.
                            if (envelope.getFolder().equalsIgnoreCase("INBOX/spam")) {
                                showSpamFolderLinkWarning();
                                return true;
                            }
                            startActivity(intent);
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }
                }
            );

        });

        // Registers the WebView for long-press context menus on the host activity.
        getActivity().registerForContextMenu(webView);

        LinearLayout ccContainer = (LinearLayout) view.findViewById(R.id.message_view_cc_container);

        // To, CC and BCC use full printable addresses joined by addressesToFullStringString; an
        // empty result hides both the label and the field.
        String toString = addressesToFullStringString(envelope.getTo());


        if (toString.length() > 0) {
            toView.setText(toString);
        } else {
            view.findViewById(R.id.message_view_to_label).setVisibility(View.GONE);
            toView.setVisibility(View.GONE);
        }

        // The collapsed sender line uses one bubble span per address with no separator; an empty
        // result hides the field.
        SpannableStringBuilder addresses = addressesToString(envelope.getFroms());


        if (addresses.length() > 0) {
            fromView.setText(addresses);
        } else {
            fromView.setVisibility(View.GONE);
        }

        String ccString = addressesToFullStringString(envelope.getCCs());


        if (ccString.length() > 0) {
            ccView.setText(ccString);
        } else {
            view.findViewById(R.id.message_view_cc_label).setVisibility(View.GONE);
            ccContainer.setVisibility(View.GONE);
        }

        TextView bccView = (TextView) view.findViewById(R.id.message_view_bcc);
        LinearLayout bccContainer = (LinearLayout) view.findViewById(R.id.message_view_bcc_container);
        // The BCC array length is read directly here, so getBCCs() must not be null, unlike the
        // arrays passed to the null-tolerant join helpers.
        if (envelope.getBCCs().length > 0) {
            bccView.setText(addressesToFullStringString(envelope.getBCCs()));
        } else {
            view.findViewById(R.id.message_view_bcc_label).setVisibility(View.GONE);
            bccContainer.setVisibility(View.GONE);
        }
        subjectView.setText(envelope.getSubject());
        // Tapping the sender opens compose with a mailto: URI for the envelope's from address and
        // the current account.
        subscriptions.add(RxView.clicks(fromView).subscribe(click -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + envelope.getFromAddress()));
            intent.setClass(getActivity(), ComposeActivity.class);
            intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccount());
            startActivity(intent);

        }));

        this.showAttachmentsContainer = (LinearLayout) view.findViewById(R.id.show_attachments_container);
        this.showAttachments = (TextView) view.findViewById(R.id.show_attachments);
        showAttachments.setText(getUnderLineString(getResources().getString(R.string.show)));
        // The attachment list opens only after the storage permission is granted;
        // onPermissionGranted handles this request code by showing the list.
        showAttachments.setOnClickListener(
                v -> askPermissionOn(
                        MessageFragment.MY_PERMISSIONS_REQUEST_DOWNLOAD_ATTACH,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        this));

        this.showDetails = (TextView) view.findViewById(R.id.show_details);
        this.messageDetails = (LinearLayout) view.findViewById(R.id.message_details);
        showDetails.setText(getUnderLineString(getResources().getString(R.string.details)));
        // Collapsing restores the bubble sender view and hides the From label. Expanding shows the
        // full address text with the label. The link text flips between the details and hide
        // strings.
        showDetails.setOnClickListener(v -> {
            if (messageDetails.getVisibility() == View.VISIBLE) {
                showDetails.setText(getUnderLineString(getResources().getString(R.string.details)));
                messageDetails.setVisibility(View.GONE);
                SpannableStringBuilder addressesSpanBuilder = addressesToString(envelope.getFroms());
                if (addressesSpanBuilder.length() > 0) {
                    fromView.setText(addressesSpanBuilder);
                } else {
                    // With no senders, collapsing leaves the field INVISIBLE, holding its space,
                    // whereas the initial setup made it GONE.
                    fromView.setVisibility(View.INVISIBLE);
                }
                fromLabelView.setVisibility(View.GONE);
            } else {
                showDetails.setText(getUnderLineString(getResources().getString(R.string.hide)));
                messageDetails.setVisibility(View.VISIBLE);
                fromView.setText(addressesToFullStringString(envelope.getFroms()));
                fromLabelView.setVisibility(View.VISIBLE);
            }
        });

        dateView.setText(DateUtil.dateToLongString(envelope.getRecievedDateTime(), getActivity()));

        this.showRemoteImagesButton = (Button) view.findViewById(R.id.show_remote_images);
        // Starts a fresh fetch and render with images enabled, not just a settings change on the
        // loaded page.
        showRemoteImagesButton.setOnClickListener(v -> {
            loadMessage(true);
        });


        this.failedAuthNotification = (ConstraintLayout) view.findViewById(R.id.failed_auth_notification);
        // Tapping the auth-failure banner only hides it.
        failedAuthNotification.setOnClickListener(v -> {
            failedAuthNotification.setVisibility(View.GONE);
        });

        // The first load follows the saved preference for showing images.
        loadMessage(prefs.haveToShowImages());

        return view;
    }

    /**
     * Shown instead of opening a spam-folder link; its only button closes it.
     */
    private void showSpamFolderLinkWarning() {
        new AlertDialog.Builder(getContext())
            .setMessage(R.string.you_cannot_open_links_from_spam_folder)
            .setNeutralButton(R.string.ok, (dialog, id) -> {
            })
            .show();
    }

    /**
     * Loads the body in three steps on the IO scheduler: re-read the envelope by rowid, fetch a
     * token synchronously for its account, then ask the cached message API for the message with
     * fixed arguments. Results are handled on the main thread. Each call adds a new subscription,
     * so a second call, such as from the remote-images button, fetches and renders again.
     */
    private void loadMessage(boolean showImages) {
        Observable<Message> loadMessage = rxenvelopeDatasource.create(fragArgs.getAccount().name)
            .getEnvelopeByRowId(rowid).flatMap(envelope -> {
                // Uses the account, folder and uid of the stored envelope; the lambda parameter
                // shadows the envelope field read from the arguments.
                Account account = envelope.getAccount();
                return authenticationHelper.getAccessTokenSync(account).flatMap(token ->
                        cachedMessageApiServiceFactory.create(account).message(
                                account.name,
                                envelope.getFolder(), envelope.getMsguid(),
                                "html",
                                true,
                                false,
                                512000L
                        )
                );
            });

        subscriptions.add(loadMessage
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(message -> {
                    WebSettings webSettings = webView.getSettings();
                    // The user agent is resolved asynchronously and applied whenever the callback
                    // runs, independent of the page load below.
                    Config.getSdkUserAgent(getContext(), new Config.UserAgentCallback() {
                        @Override
                        public void onUserAgentResolved(String userAgent) {
                            webSettings.setUserAgentString(userAgent);
                        }
                    });
                    // The banner is only shown here, never hidden on a later successful load; the
                    // user closes it by tapping it.
                    if (message.hasAuthFail()) {
                        showAuthFailWarning();
                    }
                    // Rendering is deferred by 100 ms and skipped when isAdded() is false by then,
                    // so the message, menu and views are left untouched in that case.
                    webView.postDelayed(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        // Must be set before getHtmlForWebView, which reads message.isHtml() to
                        // decide whether to add theme colors.
                        this.message = message;
                        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                        webSettings.setSupportZoom(true);
                        webSettings.setBuiltInZoomControls(true);
                        if (!AndroidUtils.isPreJB()) {
                            webSettings.setDisplayZoomControls(false);
                        }
                        webSettings.setUseWideViewPort(true);
                        // JavaScript stays off, and automatic image loading follows showImages,
                        // which is false when the preference hides images and the user has not
                        // asked for them.
                        webSettings.setJavaScriptEnabled(false);
                        webSettings.setLoadsImagesAutomatically(showImages);

                        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                        webSettings.setDefaultTextEncodingName("utf-8");

                        // setMixedContentMode exists only from API 21; older versions keep their
                        // default.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                        }
                        // The match runs on the raw text, so an image reference anywhere in it
                        // counts, whether or not it is rendered.
                        Matcher imageMatcher = IMAGE_IN_MESSAGE.matcher(message.getMessageText());
                        imageInMessage = imageMatcher.find();

                        String messageText = message.getMessageText();

                        String htmlForWebView = getHtmlForWebView(messageText) + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />";

                        webView.loadDataWithBaseURL("file:///android_asset/", htmlForWebView, "text/html", "UTF-8", null);
                        webView.setInitialScale(100);
                        // The attachment array is read without a null check, so the message must
                        // carry one, even if it is empty.
                        Attachment[] attachments = message.getAttachments();
                        int attachmentCountValue = attachments.length;
                        // Each load creates a new attachment dialog tied to this fragment's id.
                        this.attachmentDialog = AttachmentListDialogFragment.create(attachments, getId());

                        // The count both picks the plural form and fills it in, e.g. 3 selects the
                        // form for three and formats 3 into it.
                        this.attachmentCount.setText(
                                getResources().getQuantityString(R.plurals.attachments_count, attachmentCountValue, attachmentCountValue)
                        );

                        // The attachments row is only made visible here; a later load with no
                        // attachments leaves it as it was.
                        if (attachmentCountValue > 0) {
                            showAttachmentsContainer.setVisibility(View.VISIBLE);
                        }
                        menuPrepared = false; // the menu is made anew, folder actions included
                        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which now rebuilds
                        // folder actions and re-evaluates reply-all and remote images against the
                        // loaded message.
                        getActivity().invalidateOptionsMenu();
                    }, 100);
                },
                e -> {
                    // On failure only the body shows a short error text; the header built from the
                    // envelope stays in place.
                    Log.e(TAG, "Failed to load message", e);
                    webView.loadDataWithBaseURL(null, "Failed to load message", "text/html", "utf-8", null);
                })
        );
    }

    private void showAuthFailWarning() {
        this.failedAuthNotification.setVisibility(View.VISIBLE);
    }

    /**
     * Enqueues the attachment with the system DownloadManager, which shows a notification when the
     * file is complete. Nothing happens without a DownloadManager or until a token arrives.
     */
    public void OnAttachmentDownloadClicked(Attachment attach, Context activity) {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return;
        }

        authenticationHelper.getAccessToken(
            fragArgs.getAccount(),
            getActivity()
        ).forEach(token -> {
                // Everything from "?access_token" on is cut from the href, e.g.
                // "a/1?access_token=abc&x=1" becomes "a/1". Any later query parameters go with it,
                // and the token is sent in the Authorization header instead.
                Uri source = Uri.parse(attach.href.split("\\?access_token")[0]);
                String defaultAttachmentPath = prefs.getSaveAttachmentDefaultPath();
                String attachmentPath = prefs.getSaveAttachmentPath();
                // When isPost9() is true only the default path is used. Otherwise the user's
                // chosen path is tried first, and any exception while building or enqueuing that
                // request retries with the default path.
                if (AndroidUtils.isPost9()) {
                    downloadManager.enqueue(makeRequest(source, token, defaultAttachmentPath, attach.name, attach.mime.toLowerCase()));
                } else {
                    try {
                        downloadManager.enqueue(makeRequest(source, token, attachmentPath, attach.name, attach.mime.toLowerCase()));
                    } catch (Exception ex) {
                        downloadManager.enqueue(makeRequest(source, token, defaultAttachmentPath, attach.name, attach.mime.toLowerCase()));
                    }
                }
            });

    }

    @NonNull
    private DownloadManager.Request makeRequest(Uri source, String token, final String targetFolder, final String filename, final String mimetype) {
        // The destination is a file: URI under targetFolder, e.g. folder "/sdcard/Download" and
        // name "my file.pdf" give "file:/sdcard/Download/my%20file.pdf".
        final String encodedFilename = sanitizeFileName(filename);
        Uri destFile = Uri.parse("file:" + new File(targetFolder, encodedFilename).toString());
        // The type is looked up from the destination's extension, e.g. ".pdf" gives
        // "application/pdf"; the passed type is used only when that lookup returns null.
        String destMimeType = getMimeType(destFile.toString().toLowerCase());

        if (destMimeType == null) {
            destMimeType = mimetype;
        }

        return new DownloadManager.Request(source)
            .addRequestHeader("Authorization", "Bearer " + token)
            .setDestinationUri(destFile)
            .setMimeType(destMimeType)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDescription("Downloaded to: " + targetFolder);
    }

    /**
     * Trims dot-separated parts and drops blank ones before percent-encoding. For example ".report
     * .. final.pdf" splits into "", "report ", "", " final" and "pdf", which join back to
     * "report.final.pdf".
     */
    private String sanitizeFileName(final String filename) {
        final String[] extensionSplit = filename.split("\\.");
        List<String> filePartSplit = new LinkedList<>();
        for (String s : extensionSplit) if (!s.trim().equals("")) filePartSplit.add(s.trim());
        String encodedFilename = StringUtils.join(filePartSplit, ".");
        encodedFilename = Uri.encode(encodedFilename);
        return encodedFilename;
    }

    /**
     * Downloads the attachment through RxDownloader and opens it. When isPost10() is true the
     * completion receiver opens the file and the subscriber returns early; otherwise the
     * subscriber opens the emitted path through the FileProvider.
     */
    public void OnAttachmentShowClicked(Attachment attach, Context context) {
        Observable<String> download = authenticationHelper.getAccessToken(
            fragArgs.getAccount(),
            getActivity()
        ).flatMap(token -> {
            Uri source = Uri.parse(attach.href.split("\\?access_token")[0]);
            String defaultAttachmentPath = prefs.getSaveAttachmentDefaultPath();
            String attachmentPath = prefs.getSaveAttachmentPath();
            rx.Observable<String> filePath;

            if (AndroidUtils.isPost9()) {
                if (AndroidUtils.isPost10()) {
                    // The receiver is registered before the download starts so that the completion
                    // broadcast is not missed.
                    getActivity().registerReceiver(attachmentDownloadCompleteReceive,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
                // Path choice matches OnAttachmentDownloadClicked: default path when isPost9(),
                // otherwise the chosen path with a fallback to the default on any exception.
                filePath = RxDownloader.getInstance(getContext()).download(makeRequest(source, token, defaultAttachmentPath, attach.name, attach.mime.toLowerCase()));
            } else {
                try {

                    filePath = RxDownloader.getInstance(getContext()).download(makeRequest(source, token, attachmentPath, attach.name, attach.mime.toLowerCase()));
                } catch (Exception ex) {
                    // fallback to default path
                    filePath = RxDownloader.getInstance(getContext()).download(makeRequest(source, token, defaultAttachmentPath, attach.name, attach.mime.toLowerCase()));
                }

            }
            return filePath;


        });
        subscriptions.add(download.subscribe(s -> {
                // When isPost10() is true the receiver opens the file, so returning here keeps it
                // from being opened twice.
                if (AndroidUtils.isPost10()) {
                    return;
                }
                String msg = "Downloaded to: " + s;
                try {
                    // The type is taken from the saved file's extension first, with the
                    // attachment's declared type as fallback.
                    String mimeType = getMimeType(Uri.parse(s).toString().toLowerCase());
                    if (mimeType == null) {
                        mimeType = attach.mime.toLowerCase();
                    }
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    // The URI comes from the FileProvider whose authority is the file_provider
                    // string, and the path is taken from the emitted file URI.
                    intent.setDataAndType(
                        FileProvider.getUriForFile(
                            context,
                            context.getString(R.string.file_provider),
                            new File(Uri.parse(s).getPath())
                        ), mimeType);

                    context.startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    // The dialog names the attachment's declared type, even when the extension
                    // lookup chose a different one.
                    new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.attachment_handler_not_found_for_type) + ": " + attach.mime.toLowerCase())
                        .setNeutralButton(R.string.ok, (dialog, id) -> {
                        })
                        .show();
                }
            },
            e -> Log.e(TAG, "Failure to download attachment", e)
        ));

    }

    /**
     * Remote-images and reply-all are re-evaluated on every menu preparation, while folder actions
     * are added once per load, guarded by menuPrepared.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        if (menu.findItem(R.id.message_view_action_show_remote_images) != null) {
            // Visible only when the preference hides images and the last loaded text matched
            // IMAGE_IN_MESSAGE.
            menu.findItem(R.id.message_view_action_show_remote_images).setVisible(!prefs.haveToShowImages() && imageInMessage);
        }

        addReplyAllMenu(menu);
        if (menuPrepared) {
            return;
        }
        this.folderActions.create(
            getActivity(),
            fragArgs.getAccount(),
            fragArgs.getFolder(),
            rowid
        ).onPrepareOptionsMenu(menu);
        menuPrepared = true;
    }

    /**
     * Reply-all turns visible when there is more than one To address or any CC or BCC, e.g. one To
     * plus one CC enables it. This method never hides the item, so otherwise it keeps whatever
     * visibility it already had.
     */
    private void addReplyAllMenu(Menu menu) {
        final boolean isReplyAllEnabled;
        if (message != null) {
            isReplyAllEnabled = ((message.getCCs() != null && message.getCCs().length > 0) ||
                (message.getTo().length > 1) ||
                (message.getBCCs() != null && message.getBCCs().length > 0));
        } else {
            isReplyAllEnabled = false;
        }
        if (isReplyAllEnabled && menu.findItem(R.id.message_view_action_reply_all) != null) {
            menu.findItem(R.id.message_view_action_reply_all).setVisible(true);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true. Home returns false only when navigation throws, and
        // unknown ids go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    showMainActivity();
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    return false;
                }
            case R.id.message_view_action_forward:
                forward();
                return true;
            case R.id.message_view_action_show_remote_images:
                showRemoteImages();
                return true;
            case R.id.message_view_action_reply:
                reply();
                return true;
            case R.id.message_view_action_reply_all:
                replyAll();
                return true;
            case R.id.message_view_action_move:
                // The move dialog takes an array of row ids; here it holds only this message's
                // row.
                showMoveToDialog(new long[]{rowid});
                return true;
            case R.id.message_view_action_show_source:
                showMessageSource();
                return true;
            case R.id.message_view_action_delete:
                delete();
                return true;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    private void showRemoteImages() {
        loadMessage(true);
    }

    /**
     * Downloads the raw message as an .eml file into the cache dir and opens compose with it
     * attached. The file name is sha1Encode of "account-folder-uid", e.g. "a-INBOX-42" for account
     * "a", folder "INBOX" and uid 42, followed by ".eml".
     */
    private void forwardAsAttachment() {
        this.loading.show();


        Account account = this.fragArgs.getAccount();
        Observable<File> buildMessage = this.authenticationHelper.getAccessTokenSync(account)
            .flatMap(token -> {
                String messageFolder = this.message.getFolder();
                long messageId = this.message.getMsguid();

                File fileToSave = new File(
                    getContext().getCacheDir(),
                    StringUtils.sha1Encode(
                            account.name + "-" +
                            messageFolder + "-" +
                            messageId
                        ) + ".eml"
                );

                // The converter factory receives the target file, and the File the call emits is
                // what is attached below.
                return serviceBuilderFactory
                    .create(appConf.getMapiEndpoint(), Optional.of(account))
                    .setConverterFactory(FileConverterFactory.create(fileToSave))
                    .build(MailApiService.class)
                    .messageEmlAsByteStream(account.name, messageFolder, messageId);
            });

        buildMessage
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(file -> {
                // The progress is hidden on success before the null check, so a null file ends
                // quietly without opening compose.
                this.loading.hide();

                if (file == null) {
                    return;
                }

                String fileName = "file://" + file.getPath();

                Intent intent = new Intent();
                intent.setClass(getActivity(), ComposeActivity.class);
                intent.putExtra(Prefs.ACTIVE_USER, account.name);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(ComposeFragment.MESSAGE, message);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileName));
                startActivity(intent);
            }, e -> {
                Log.e(TAG, "Error while loading message", e);
            });
    }

    /**
     * The source screen is keyed by the loaded message's folder and uid plus the account name.
     */
    private void showMessageSource() {
        Intent intent = new Intent(getActivity(), MessageSourceActivity.class);
        intent.putExtra("FOLDER_KEY", message.getFolder());
        intent.putExtra("MSGUID_KEY", message.getMsguid());
        intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());

        startActivity(intent);
    }

    private void showMainActivity() {
        // When the screen was opened from the main activity, finishing returns to it. Otherwise
        // the main activity is started on this message's folder, with CLEAR_TOP and NEW_TASK, and
        // a slide transition.
        if (fragArgs.isFromMainActivity()) {
            getActivity().finish();
        } else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), message.getFolder());
            intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    /**
     * Reply, forward and replyAll differ only in the COMPOSE_ACTION value; each passes the loaded
     * message and the account name to ComposeActivity.
     */
    private void reply() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ComposeActivity.class);
        intent.putExtra(ComposeFragment.MESSAGE, message);
        intent.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_REPLY);
        intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
        startActivity(intent);
    }


    /**
     * Forwards through the compose screen with the message object, unlike forwardAsAttachment,
     * which attaches the raw .eml file.
     */
    private void forward() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ComposeActivity.class);
        intent.putExtra(ComposeFragment.MESSAGE, message);
        intent.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_FORWARD);
        intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
        startActivity(intent);
    }

    private void replyAll() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ComposeActivity.class);
        intent.putExtra(ComposeFragment.MESSAGE, message);
        intent.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_REPLY_ALL);
        intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
        startActivity(intent);
    }

    private void showMoveToDialog(long[] rowids) {
        // The chooser gets the account, the selected row ids and the current folder, and is shown
        // under the tag "FolderChooser".
        MoveToDialogFragmentBuilder.newMoveToDialogFragment(this.fragArgs.getAccount(), rowids, folder)
            .show(getFragmentManager(), "FolderChooser");
    }

    /**
     * Closes the attachment list and asks about one file: the positive button downloads it, the
     * neutral one downloads and opens it, and the negative one only closes the dialog.
     */
    public void onAttachAction(final Attachment attachment, final Context context, AttachmentListDialogFragment f) {
        f.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.setPositiveButton(R.string.download_attachment, (dialog, which) -> {
            OnAttachmentDownloadClicked(attachment, context);
        });

        builder.setNeutralButton(R.string.show_attachment, (dialog, which) -> {
            OnAttachmentShowClicked(attachment, context);
        });
        builder.setMessage(attachment.name);
        builder.show();
    }

    private void delete() {
        // Marks the row hidden rather than removing it. The change runs on IO, but finish() is
        // called right away without waiting for it.
        rxenvelopeDatasource.create(fragArgs.getAccountName()).setEnvelopeState(rowid, EnvelopeDataSource.STATE_HIDDEN).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .forEach(id -> Timber.tag(TAG).d("Hidden: " + rowid));
        getActivity().finish();
    }

    private SpannableString getUnderLineString(String str) {
        SpannableString content = new SpannableString(str);
        // Underlines the whole text; flags 0 uses the default span behaviour.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    /**
     * Appends one bubble span per address with no separator; a null array gives an empty builder,
     * which the callers treat as "hide the field".
     */
    private SpannableStringBuilder addressesToString(EmailAddress[] addresses) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (addresses != null) {
            for (EmailAddress emailAddress : addresses) {
                builder.append(addressToString(emailAddress));
            }
        }
        return builder;
    }

    /**
     * Joins with ", ", e.g. two addresses give "A, B". A separator is skipped when the text so far
     * already ends with a comma after trimming, and a null array gives "".
     */
    private String addressesToFullStringString(EmailAddress[] addresses) {

        StringBuilder builder = new StringBuilder();
        if (addresses != null) {
            for (EmailAddress emailAddress : addresses) {
                if (builder.length() > 0 && ! builder.toString().trim().endsWith(",")) {
                    builder.append(", ");
                }
                builder.append(emailAddress.toMailPrintableAddress());
            }
        }
        return builder.toString();

    }

    /**
     * Each bubble is built from the bare address and its personal name.
     */
    private CharSequence addressToString(EmailAddress address) {
        return new BubbleSpan(getActivity())
            .spanBuilderFromString(
                    address.toMailAddress(),
                    address.getPersonal());
    }

    /**
     * Wraps the body in a minimal HTML page with a quote style and a device-width viewport. For
     * plain-text messages, or before any message is set, the theme's background, foreground and
     * link colors are written into a body style. This happens only when background and foreground
     * resolve to resource ids; otherwise getResourceId returns -1 and no colors are added.
     */
    private String getHtmlForWebView(String source) {
        Context context = getContext();
        int[] attrs = new int[] { android.R.attr.colorBackground, android.R.attr.colorForeground, android.R.attr.textColorHighlight };
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        int colorBackground = ta.getResourceId(0, -1);
        int colorForeground = ta.getResourceId(1, -1);
        int colorHighlight = ta.getResourceId(2, -1);
        ta.recycle();
        String style = "";
        if ((message == null || !message.isHtml()) && colorBackground > 0 && colorForeground > 0) {
            try {
                style += "body { background-color: " + toHtmlColor(getContext().getResources().getColor(colorBackground)) + ";";
                style += "color: " + toHtmlColor(getContext().getResources().getColor(colorForeground)) + ";";
                style += "}";
                style += "a:link { color: " + toHtmlColor(getContext().getResources().getColor(colorHighlight)) + "; }";
            }
            catch (Exception ex) {
                style = "";
            }
        }

        return
                "<html>" +
                        "<head>"
                        + "<style type=\"text/css\">"
                        + style +
                            "blockquote {\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0" +
                            "border-left: 1px solid #CCC;\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0" +
                            "margin: 0pt 0pt 0pt 0.8ex;\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0" +
                            "padding-left: 1ex;\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0" +
                            "};" +
                        "</style>"
                        + "<meta name=\"viewport\" content=\"width=device-width\"/>"
                        + "</head>" +
                        "<body>" + source + "</body></html>";
    }

    private String toHtmlColor(int color) {
        // Prints the ARGB int in uppercase hex and drops the first two digits, the alpha, e.g.
        // 0xFFFAFAFA gives "FFFAFAFA" and then "FAFAFA".
        return String.format("%X", color).substring(2);
    }

    /**
     * Creates the fragment with arguments from the builder; onCreateView reads the envelope, rowid
     * and folder from those arguments.
     */
    public static MessageFragment newInstance(FragmentArgs.ArgBuilder builder) {
        MessageFragment f = new MessageFragment();
        f.setArguments(builder.build());
        return f;
    }

    /**
     * Shows the attachment list only for the download request code and only while the fragment is
     * added. It reads the loaded message's attachments, so a load must have completed.
     */
    @Override
    public void onPermissionGranted(int request) {
        if (request != MY_PERMISSIONS_REQUEST_DOWNLOAD_ATTACH) {
            return;
        }
        if (! isAdded()) {
            return;
        }
        Log.e(TAG, "Permission has been granted");

        AttachmentListDialogFragment.create(message.getAttachments(), getId()).show(getFragmentManager(), "Attachments");
    }

    /**
     * Only the first grant result is checked. On a grant, onPermissionGranted runs from a Timer
     * task with zero delay, which is on the Timer's own thread rather than the caller's.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timer t = new Timer();

            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    onPermissionGranted(request);
                }
            }, 0);
        }
    }

    /**
     * Cleared by loadMessage before it invalidates the menu and set after folder actions are
     * added, so those actions are built once per loaded message.
     */
    private boolean menuPrepared = false;

    /**
     * Looks the type up by the URL's extension. When no extension is found or the extension is
     * unknown, it returns null and callers use the attachment's declared type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Progress dialog that can show a byte count: update replaces its text with the loading string
     * followed by the size from bytesToHumanReadable.
     */
    public static class FullScreenLoadingProgressWithBytesLoaded extends FullScreenLoadingProgress {
        private final Context context;

        public FullScreenLoadingProgressWithBytesLoaded(Context c) {
            super(c);
            this.context = c;
        }

        public void update(long bytes) {
            String msg = this.context.getString(R.string.loading) + " " + StringUtils.bytesToHumanReadable(bytes);
            this.getProgressDialog().setMessage(msg);
        }
    }
}
