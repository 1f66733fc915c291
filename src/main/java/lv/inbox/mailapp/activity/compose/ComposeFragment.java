/*
 * Drives the mail compose screen: it fills recipients, subject, HTML body and attachments, then
 * hands the finished message to MessageQueueingTask for sending, scheduling or saving as a draft.
 * prepareView reads the launching intent and picks a setup branch from COMPOSE_ACTION: reply,
 * reply-all, forward, continue a draft, or a new message. It then applies share, sendto and view
 * intents on top of that setup. initAliases and addSignature load the sender identities and
 * signature text on an IO thread with RxJava and apply them on the main thread, so they can land
 * after the branch has already written the body. Shared state links the steps: messageRef is the
 * source message, emailFrom, personalFrom and signatureId are the chosen identity, and addrsToSave
 * holds the last recipients. Permission-gated actions go through askPermissionOn, and
 * onPermissionGranted later switches on the same request code to resume them.
 */
package lv.inbox.mailapp.activity.compose;

import android.Manifest;
import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.github.dmstocking.optional.java.util.Optional;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.mail.inbox.Address;
import javax.mail.inbox.AddressException;
import javax.mail.inbox.InternetAddress;

import jp.wasabeef.richeditor.RichEditor;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.PermissionGranted;
import lv.inbox.mailapp.activity.contact.ContactsPickerActivity;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.activity.main.FragmentArgs;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.model.Alias;
import lv.inbox.mailapp.rest.model.Attachment;
import lv.inbox.mailapp.rest.model.AttachmentRefAdapter;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.Contact;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Identity;
import lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.model.Signature;
import lv.inbox.mailapp.rest.retrofit.IdentityApiService;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.contacts.ContactBuilder;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.LocalStorageException;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.MailTo;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.StringUtils;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.v2.folders.data.FolderSync;

import org.unbescape.html.HtmlEscape;
import org.unbescape.html.HtmlEscapeLevel;
import org.unbescape.html.HtmlEscapeType;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Compose fragment
 */
public class ComposeFragment extends InboxFragment implements ComposeActivity.BackPressListener, DateTimePickerDialog.DateTimeDialogListener, PermissionGranted {

    /**
     * Intent extra keys. Prefixing them with the class name keeps them apart from other extras.
     * prepareView reads ENVELOPE and MESSAGE as Serializable extras, and it reads COMPOSE_ACTION
     * as an int whose default of 0 selects the new-message branch.
     */
    public static final String ENVELOPE = ComposeFragment.class.getName() + ".ENVELOPE";
    public static final String MESSAGE = ComposeFragment.class.getName() + ".MESSAGE";
    public static final String COMPOSE_ACTION = ComposeFragment.class.getName() + ".COMPOSE_ACTION";

    /**
     * Values for COMPOSE_ACTION. Values 1 to 4 arrive in the launching intent and choose a branch
     * in prepareView. ACTION_SAVE_DRAFT is only passed from onBackPressed, so the queueing
     * callback shows the draft toast instead of the outbox toast.
     */
    public static final int ACTION_REPLY = 1;
    public static final int ACTION_REPLY_ALL = 2;
    public static final int ACTION_FORWARD = 3;
    public static final int ACTION_CONTINUE_FROM_DRAFT = 4;
    public static final int ACTION_SAVE_DRAFT = 5;
    /**
     * Map keys for each identity row in identitiesList. The same keys bind those rows to the name
     * and email views of the alias spinner.
     */
    private static final String FROM_MAIL = "fromemail";
    private static final String FULL_NAME = "fullname";
    /**
     * Used as the starting body when the editor has no HTML yet, and as the line separator inside
     * the quoted header.
     */
    private static final String PRE_BREAK = "<br />";
    /**
     * An empty, invisible span placed on both sides of the signature. formatSignature writes the
     * pair and REPLACED_SIGNATURE_PATTERN finds it again, so an identity change swaps only the
     * signature and leaves the user's text alone.
     */
    private static final String SIGNATURE_INVISIBLE_HTML = "<span style=\"opacity:0;\"></span>";
    /**
     * The lazy group with DOTALL matches each marker pair on its own, even across line breaks.
     * Example: A+M+"old"+M+B captures "old", and replaceSignature turns it into A+M+"new"+M+B.
     */
    private static final Pattern REPLACED_SIGNATURE_PATTERN =
            Pattern.compile(SIGNATURE_INVISIBLE_HTML + "(.*?)" + SIGNATURE_INVISIBLE_HTML, Pattern.DOTALL);

    private static final String TAG = ComposeFragment.class.getName();

    /**
     * Request codes for startActivityForResult, answered in onActivityResult. They are separate
     * from the permission codes below, which arrive in onRequestPermissionsResult, so the shared
     * value 2 does not clash.
     */
    private static final int REQUEST_CODE_PICK_FILE = 2;

    private static final int REQUEST_CONTACT_PICK_TO = 10;
    private static final int REQUEST_CONTACT_PICK_CC = 11;
    private static final int REQUEST_CONTACT_PICK_BCC = 12;
    /**
     * Permission request codes passed to askPermissionOn. onPermissionGranted switches on them to
     * resume the action that needed the permission.
     */
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_PICK_TO = 3;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_PICK_CC = 4;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_PICK_BCC = 5;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS = 2;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND = 7;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE = 8;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_SAVE = 6;
    /**
     * Request code under which DateTimePickerDialog targets this fragment. The picked time comes
     * back through onSuccess.
     */
    private static final int REQUEST_DATETIME_PICKED = 1256;

    @Inject
    public ContactDataSource.Factory contactDataSourceFactory;
    @Inject
    public IdentityApiService.Factory identityApiServiceFactory;
    /**
     * Result of readAlias. It stays null until that call succeeds; addSignature reads it to find
     * where the signature goes, and actualSend reads it to decide whether to send an explicit From
     * address.
     */
    public Alias alias;
    /**
     * The sender fields set from the chosen identity, either by the spinner or by the
     * single-identity branch. Before that, emailFrom and personalFrom are null.
     */
    private String emailFrom;
    private String personalFrom;
    /**
     * Signature of the chosen identity. It stays 0 until aliases load, and addSignature treats 0
     * as the case where the signature goes above the body.
     */
    private int signatureId;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;
    /**
     * Reassigned from composeView inside addSignature, so the callback always edits the editor of
     * the current view.
     */
    private RichEditor messageEditText;
    private ScrollView scrollView;
    @Inject
    public FolderSync folderSync;
    @Inject
    public LocalAddressBook.Factory localAddressBookFactory;
    private MenuItem sendMenuItem;
    /**
     * The COMPOSE_ACTION read in prepareView. addSignature checks it for a draft continuation, and
     * onSuccess sends a scheduled message with it.
     */
    private int action;

    /**
     * The To, CC and BCC token fields. All three share one contact autocomplete adapter built in
     * prepareView.
     */
    private ContactsCompletionView toEdit, ccEdit, bccEdit;
    private RelativeLayout bccLayout, ccLayout;
    private FileListAdapter fileListAdapter;
    /**
     * The message being replied to, forwarded or continued. It comes from the MESSAGE extra, or
     * from getMessageRefAndContinue when continuing a draft, and stays null for a new message.
     */
    private Message messageRef;
    private FragmentArgs fragArgs;
    private FullScreenLoadingProgress loader;
    private View composeView;
    /**
     * The outbox row being edited. It is -1 when the intent has no QUEUE_ID; a positive value
     * selects the queue menu and is the id that message_queue_action_delete removes.
     */
    private long queueId;
    /**
     * Filled by actualSend with every recipient and read once WRITE_CONTACTS is granted. It starts
     * empty, so an earlier grant saves nothing.
     */
    private InternetAddress[] addrsToSave = new InternetAddress[0];
    private AliasSpinner aliasFromSpinner;
    /**
     * Shared by the three recipient fields and the alias spinner. It acts only when a view loses
     * focus, and it casts that view to ContactsCompletionView.
     */
    private View.OnFocusChangeListener editFocusChangelistener = (v, hasFocus) -> {
        if (hasFocus) return;
        parseAddressInput((ContactsCompletionView) v);
    };
    /**
     * Set to true at the end of prepareView. isReady() also requires isAdded(), so late callbacks
     * skip work once the fragment is detached.
     */
    private boolean isReady = false;

    /**
     * One map per identity, in the same order as alias.getIdentities(). A spinner position
     * therefore indexes both lists.
     */
    public ArrayList<HashMap<String, String>> identitiesList = new ArrayList<>();
    private ContactDataSource contactDataSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come first, because prepareView and initAliases use the injected
        // factories.
        MailAppApplication.getComponent(getContext()).inject(this);
        setHasOptionsMenu(true);
        // Retaining the instance keeps these fields alive when the activity is recreated;
        // onCreateView rebuilds everything tied to a view.
        setRetainInstance(true);
        fragArgs = FragmentArgs.newInstance(this);
        getActivity().setTitle(R.string.compose);
    }

    /**
     * Only calls the superclass; it adds no teardown of its own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set up for each activity: this retained fragment outlives a turned one
        loader = new FullScreenLoadingProgress(getActivity());
        ((ComposeActivity) getActivity()).setBackPressListener(this);
        composeView = inflater.inflate(R.layout.compose_layout, container, false);
        messageEditText = (RichEditor) composeView.findViewById(R.id.compose_input_message);
        // Styles the editor from the app's asset stylesheet and sets a fixed editor height of 200.
        messageEditText.loadCSS("file:///android_asset/style.css");
        messageEditText.setPadding(10, 10, 10, 10);
        messageEditText.setEditorHeight(200);

        scrollView = (ScrollView) composeView.findViewById(R.id.scrollView);

        // initAliases only subscribes and returns at once, so prepareView's branches run before
        // the identities arrive. In the new-message branch, addSignature therefore runs first with
        // signatureId 0 and again after the alias loads.
        initAliases();
        prepareView(getActivity().getIntent(), fragArgs.getAccount());
        composeView.setBackgroundColor(getThemedBackground());
        return composeView;
    }

    /**
     * Wires the recipient fields, contact picker buttons and attachment list to this view. It then
     * fills the form from the launching intent: first the COMPOSE_ACTION branch, then the intent's
     * own action. The isReady flag becomes true only at the end.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void prepareView(Intent i, Account account) {
        // Autocomplete queries this account's contacts; the adapter maps the source's binding
        // columns onto the row's name and email views.
        contactDataSource = contactDataSourceFactory.create(account);
        String[] autocompleteUiBindings = contactDataSource.getAutocompleteUiBindings();
        int[] uiBindingIds = new int[]{R.id.contact_name, R.id.contact_email};
        SimpleCursorAdapter adapter = new AutoCompleteCursorAdapter(
                contactDataSource,
                getContext(),
                R.layout.contact_item, null,
                autocompleteUiBindings,
                uiBindingIds, 0
        );

        // A null filter constraint becomes "" so that findByNameOrEmail always receives a string.
        adapter.setFilterQueryProvider(constraint -> {
            CharSequence finalConstraint = constraint == null ? "" : constraint;
            return contactDataSource.findByNameOrEmail(finalConstraint.toString());
        });

        toEdit = (ContactsCompletionView) composeView.findViewById(R.id.compose_input_to);

        //Setting adapters
        toEdit.setAdapter(adapter);

        //Setting the action to be performed when a duplicate contact is selected
        toEdit.setSingleLine(false);
        // With duplicates off, the same contact can't be tokenised twice. With the Delete click
        // style, clicking a token removes it.
        toEdit.allowDuplicates(false);
        toEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        toEdit.setOnFocusChangeListener(editFocusChangelistener);
        toEdit.setLongClickable(true);

        ccEdit = (ContactsCompletionView) composeView.findViewById(R.id.compose_input_cc);

        ccEdit.setAdapter(adapter);
        ccEdit.setSingleLine(false);
        ccEdit.allowDuplicates(false);
        ccEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        ccEdit.setOnFocusChangeListener(editFocusChangelistener);
        ccEdit.setLongClickable(true);

        bccEdit = (ContactsCompletionView) composeView.findViewById(R.id.compose_input_bcc);
        bccEdit.setAdapter(adapter);
        bccEdit.setSingleLine(false);
        bccEdit.allowDuplicates(false);
        bccEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        bccEdit.setOnFocusChangeListener(editFocusChangelistener);
        bccEdit.setLongClickable(true);

        bccLayout = (RelativeLayout) composeView.findViewById(R.id.bcc_layout);
        ccLayout = (RelativeLayout) composeView.findViewById(R.id.cc_layout);

        Button to_btn = (Button) composeView.findViewById(R.id.add_to_button);
        Button cc_btn = (Button) composeView.findViewById(R.id.add_cc_button);
        Button bcc_btn = (Button) composeView.findViewById(R.id.add_bcc_button);

        to_btn.setOnClickListener(v -> askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_PICK_TO, Manifest.permission.READ_CONTACTS, this));
        cc_btn.setOnClickListener(v -> askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_PICK_CC, Manifest.permission.READ_CONTACTS, this));
        bcc_btn.setOnClickListener(v -> askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_PICK_BCC, Manifest.permission.READ_CONTACTS, this));

        // Attachments live in fileListAdapter; the ExpandableListAdapter only presents them. A
        // child click opens the delete dialog for that attachment.
        fileListAdapter = new FileListAdapter(getActivity(), R.layout.message_view_attachment_item);
        ExpandableListView fileList = (ExpandableListView) composeView.findViewById(R.id.compose_attachments_list);
        ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter(fileListAdapter, getContext());
        fileList.setAdapter(expandableListAdapter);
        fileList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            chooseActionForSelectedFile((ComposeAttachment) expandableListAdapter.getChild(groupPosition, childPosition));
            return true;
        });

        // Forwards change and invalidate events from fileListAdapter to the expandable adapter.
        // Without this, added or removed attachments would not redraw.
        fileListAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                expandableListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                expandableListAdapter.notifyDataSetInvalidated();
            }

        });

        // messageRef has to be set before the BCC listener and the action branches below, which
        // both read it.
        messageRef = (Message) i.getSerializableExtra(MESSAGE);
        // Replaces the listener set on bccEdit above. On blur, it hides the BCC row when the field
        // is empty and the source message has no BCC array.
        bccEdit.setOnFocusChangeListener((v, hasFocus) -> {
                if(!hasFocus) {
                    EditText editText = (EditText) v;
                    if(editText.getText().length() == 0 && (messageRef == null || messageRef.getBCCs() == null))
                        bccLayout.setVisibility(View.GONE);
                }
            }
        );


        Envelope envelope = (Envelope) i.getSerializableExtra(ENVELOPE);
        // Starts the editor with a single line break when it has no HTML yet.
        String body = messageEditText.getHtml();
        if (body == null) {
            body = PRE_BREAK;
        }
        messageEditText.setHtml(body);
        // The image-loading setting follows the user's show-images preference.
        messageEditText.getSettings().setLoadsImagesAutomatically(prefs.haveToShowImages());

        action = i.getIntExtra(COMPOSE_ACTION, 0);
        switch (action) {
            case ACTION_REPLY:
                getActivity().setTitle(R.string.replying);
                prepareReply();
                break;
            case ACTION_REPLY_ALL:
                getActivity().setTitle(R.string.replying_all);
                prepareReplyAll();
                break;
            case ACTION_FORWARD:
                getActivity().setTitle(R.string.forwarding);
                prepareForward();
                break;
            case ACTION_CONTINUE_FROM_DRAFT:
                getActivity().setTitle(R.string.compose);
                // A draft needs the full message first: the loader is shown, the message is
                // fetched, and the callback runs prepareCompose and then hides the loader.
                loader.show();
                getMessageRefAndContinue(envelope, () -> {
                    prepareCompose();
                    loader.hide();
                });
                break;
            default:
                // New message: focus goes to To, and a signature is placed for the current
                // signatureId, which is 0 until the aliases load.
                toEdit.requestFocus();
                addSignature();
        }


        // Share and view intents are handled after the action branch, so their subject, recipients
        // and body go on top of what that branch wrote.
        String intentAction = i.getAction();
        if (intentAction != null) {
            switch (intentAction) {
                case Intent.ACTION_SEND:
                    // The fields are filled from the extras right away. The single shared
                    // attachment is loaded by onActionSend only after storage access is granted.
                    askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND, Manifest.permission.READ_EXTERNAL_STORAGE, this);
                    onActionSendTo(i);
                    break;
                case Intent.ACTION_SEND_MULTIPLE:
                    // Multiple shared files are loaded only after the grant, through
                    // onPermissionGranted.
                    askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE, Manifest.permission.READ_EXTERNAL_STORAGE, this);
                    break;
                case Intent.ACTION_SENDTO:
                    onActionSendTo(i);
                    break;
                case Intent.ACTION_VIEW:
                    onActionView(i);
                    break;
            }
        }


        isReady = true;
    }

    /**
     * Fetches the account's aliases once. With more than one identity it fills the sender spinner;
     * otherwise it takes the sender from the identity list directly. Both paths end in
     * addSignature.
     */
    private void initAliases(){
        Account account = fragArgs.getAccount();
        subscriptions.add(identityApiServiceFactory.create(account)
                .readAlias()
                .subscribeOn(Schedulers.io()) //request on bg thread
                .observeOn(AndroidSchedulers.mainThread()) // process result on UI thread
                .subscribe(
                        as -> {
                            this.alias = as;

                            // The spinner appears only when there is a choice of more than one
                            // identity.
                            if(as.getIdentities().length > 1) {
                                aliasFromSpinner = (AliasSpinner) composeView.findViewById(R.id.alias_selector);

                                // The spinner is filled 200 ms later, on the spinner's own message
                                // queue.
                                aliasFromSpinner.postDelayed(() -> {

                                    View aliasView = composeView.findViewById(R.id.alias_view);
                                    aliasView.setVisibility(View.VISIBLE);

                                    identitiesList.clear(); // a recreated view asks again
                                    for (Identity identity:as.getIdentities()) {
                                        HashMap<String, String> mapping = new HashMap<>();
                                        mapping.put(FULL_NAME, identity.getFullname());
                                        // An identity without its own address shows the account
                                        // name in its place.
                                        mapping.put(FROM_MAIL, identity.getFromemail() == null ? account.name : identity.getFromemail());
                                        identitiesList.add(mapping);
                                    }
                                    AutoCompleteAliasAdapter adapter = new AutoCompleteAliasAdapter(
                                            getContext(),
                                            identitiesList,
                                            R.layout.alias_item,
                                            new String[] { FULL_NAME, FROM_MAIL },
                                            new int[] { R.id.contact_name, R.id.contact_email}
                                    );

                                    aliasFromSpinner.setAdapter(adapter);


                                    // The alias's default identity is selected first. A matching
                                    // draft sender then overrides it through
                                    // aliasSpinnerFromDraftSelectionItem.
                                    aliasFromSpinner.setSelection(as.getDefault_identity());

                                    aliasSpinnerFromDraftSelectionItem(adapter);

                                    aliasFromSpinner.setOnFocusChangeListener(editFocusChangelistener);
                                    aliasFromSpinner.setLongClickable(true);
                                    // Touching the spinner hides the soft keyboard. It returns
                                    // false, so the spinner still handles the touch and opens.
                                    aliasFromSpinner.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                            return false;
                                        }
                                    });

                                    aliasFromSpinner.setOnItemSelectedListener(
                                            new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    // Missing values fall back to an empty name, the
                                                    // account address and signature 0. Each selection
                                                    // reloads the signature, and replaceSignature swaps
                                                    // out the one already shown.
                                                    personalFrom = Optional.ofNullable(as.getIdentities()[position].getFullname()).orElse("");
                                                    emailFrom = Optional.ofNullable(as.getIdentities()[position].getFromemail()).orElse(account.name);
                                                    signatureId = Optional.ofNullable(as.getIdentities()[position].getSignature_id()).orElse(0);
                                                    addSignature();
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) { }
                                            });


                                }, 200);


                            }else{
                                // With one identity, the loop takes its values. With none,
                                // signatureId and personalFrom keep their earlier values. The
                                // sender address is always the account name here.
                                for (Identity identity:as.getIdentities()) {
                                    signatureId = identity.getSignature_id();
                                    personalFrom = identity.getFullname();
                                }
                                emailFrom = account.name;
                                addSignature();
                            }
                        },
                        // handle error on UI thread
                        e -> {
                            Log.e(TAG, "Failure to retrieve alias data", e);
                            // A failed alias load leaves emailFrom unset and shows the exception
                            // as a toast.
                            showExceptionToast(e);
                        }
                )
        );
    }

    /**
     * Searches the right alias for message from drafts folder if there are any
     * @param adapter alias adapter backing the spinner
     */
    private void aliasSpinnerFromDraftSelectionItem(AutoCompleteAliasAdapter adapter) {
        // Both the address and the personal name must match exactly, and a null name matches a
        // null name. If several identities match, the last one wins, because each match calls
        // setSelection again.
        if (messageRef != null && messageRef.getFroms().length > 0) {

            for (int j = 0; j < identitiesList.size(); j++) {
                for (EmailAddress emailAddress: messageRef.getFroms()) {
                    if (Objects.equals(identitiesList.get(j).get(FROM_MAIL), emailAddress.getAddress()) &&
                            Objects.equals(identitiesList.get(j).get(FULL_NAME), emailAddress.getPersonal())) {
                        aliasFromSpinner.setSelection(j);
                    }
                }
            }
        }
    }

    /**
     * Builds the explicit sender that actualSend passes only when the alias has more than one
     * identity.
     */
    private InternetAddress aliasToAddress() {
        return new InternetAddress(emailFrom, personalFrom);
    }

    /**
     * Loads the signature for signatureId and writes it into the editor 200 ms later, between
     * invisible markers. If markers already exist, the old signature is replaced in place. For a
     * draft whose plain signature text is found, that text is wrapped in markers. Otherwise the
     * signature is added above or below the body. A blank signature removes a marked one.
     */
    private void addSignature(){
        Account account = fragArgs.getAccount();
        subscriptions.add(
                identityApiServiceFactory.create(account)
                .signatureById(signatureId)
                .subscribeOn(Schedulers.io()) //request on bg thread
                .observeOn(AndroidSchedulers.mainThread()) // process result on UI thread
                .subscribe(
                        signature -> {
                            // Null or whitespace-only signature text counts as no signature.
                            if(signature.getSignature() != null
                                    && !signature.getSignature().trim().equals("")) {
                                messageEditText = (RichEditor) composeView.findViewById(R.id.compose_input_message);
                                messageEditText.postDelayed(() -> {

                                    // A draft saved earlier carries the signature without markers.
                                    // CRLF in the signature is turned into a space before
                                    // matching, because that is how the text is searched for in
                                    // the editor HTML.
                                    if (action == ACTION_CONTINUE_FROM_DRAFT &&
                                            !messageEditText.getHtml().contains(SIGNATURE_INVISIBLE_HTML) &&
                                            messageEditText.getHtml().contains(signature.getSignature().replace("\r\n", " "))){

                                        // the signature text is matched literally, not as a regex
                                        messageEditText.setHtml(messageEditText.
                                                getHtml().replaceFirst(Pattern.quote(signature.getSignature().replace("\r\n", " ")),
                                                Matcher.quoteReplacement(formatSignature(signature))));

                                    }else {

                                        // Defaults to true. The loop takes sigFirst from the last
                                        // identity whose signature id equals signatureId.
                                        boolean isSignatureFirst = true;

                                        if (alias != null) {
                                            for (Identity i : alias.getIdentities()) {
                                                if (i.getSignature_id() == signatureId) {
                                                    isSignatureFirst = i.isSigFirst();
                                                }
                                            }
                                        }

                                        // This reads as signatureId == 0 || (alias != null &&
                                        // isSignatureFirst). Example: for id 0, the signature is
                                        // placed above the body with two breaks before and after;
                                        // for id 7 with sigFirst false, it is appended after two
                                        // breaks. When markers exist, neither branch adds a second
                                        // copy.
                                        if (signatureId == 0 || alias != null && isSignatureFirst)
                                            messageEditText.setHtml(messageEditText.getHtml().contains(SIGNATURE_INVISIBLE_HTML) ? replaceSignature(signature) : "<br> <br/>" + formatSignature(signature) + "<br/><br/>" + messageEditText.getHtml());
                                        else
                                            messageEditText.setHtml(messageEditText.getHtml().contains(SIGNATURE_INVISIBLE_HTML) ? replaceSignature(signature) : messageEditText.getHtml() + "<br /><br />" + formatSignature(signature));
                                    }

                                }, 200);
                            }else if (messageEditText.getHtml().contains(SIGNATURE_INVISIBLE_HTML)) {
                                // an identity without a signature removes the one shown
                                messageEditText.setHtml(replaceSignature(signature));
                            }
                        },
                        // handle error on UI thread
                        e -> {
                            Log.e(TAG, "Failure to retrieve data", e);
                            showExceptionToast(e);
                        }
                )
        );
    }

    /**
     * Rewrites every marker pair in the editor HTML with the new formatted signature.
     * quoteReplacement stops $ and \ in the signature from being read as group references.
     */
    private String replaceSignature(Signature signature) {
        String originalText = messageEditText.getHtml();
        StringBuffer result = new StringBuffer();
        Matcher matcher = REPLACED_SIGNATURE_PATTERN.matcher(originalText);
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(formatSignature(signature)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * A null signature text becomes an empty marker pair, which keeps the slot for a later
     * identity switch.
     */
    private String formatSignature(Signature signature) {
        return SIGNATURE_INVISIBLE_HTML + Objects.toString(signature.getSignature(), "") + SIGNATURE_INVISIBLE_HTML;
    }

    private List<InternetAddress> getAddressFromEditField(ContactsCompletionView edit) throws AddressException {
        List<InternetAddress> result = new LinkedList<>();
        String targets[] = edit.getText().toString().split(",");
        for (String s : targets) {
            s = s.trim();
            if (s.equals("") || s.startsWith("+")) {
                continue;
            }
            result.add(new InternetAddress(s));
        }
        return result;
    }

    /**
     * Splits the field's text on commas like getAddressFromEditField, and looks only at pieces
     * that contain @.
     */
    private void parseAddressInput(ContactsCompletionView editField) {
        String targets[] = editField.getText().toString().split(",");

        for(String line:targets) {
            line = line.trim();
            if(!line.contains("@")) {
                continue;
            }
            Address addr = new InternetAddress(line);
            Contact contact = new Contact(null, addr.getPersonal(), addr.getAddress(), null);
        }
    }

    /**
     * The picker's result returns to onActivityResult under the same request code, which chooses
     * To, CC or BCC.
     */
    private void launchContactSelector(int requestCode) {
        startActivityForResult(new Intent(getActivity(),
                ContactsPickerActivity.class),
                requestCode
        );
    }

    private boolean isReady() {
        // Late asynchronous results must not touch the view after the fragment is detached.
        return isReady && isAdded();
    }

    /**
     * Gets an access token, builds the mail API service for the account's endpoint, and loads the
     * draft named by the envelope's folder and uid. run is called on the main thread only after
     * messageRef has been replaced.
     */
    private void getMessageRefAndContinue(Envelope envelope, Runnable run) {
        Account account = fragArgs.getAccount();
        subscriptions.add(authenticationHelper.getAccessTokenSync(account)
                .flatMap(token -> {

                    MailApiService service = serviceBuilderFactory
                            .create(appConf.getMapiEndpoint(), Optional.of(account))
                            .build(MailApiService.class);

                    return service.message(
                            account.name,
                            envelope.getFolder(),
                            envelope.getMsguid(),
                            "html",
                            true,
                            false,
                            128000L
                    );
                })
                .subscribeOn(Schedulers.io()) //request on bg thread
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        message -> {
                            // messageRef is assigned before run, so prepareCompose sees the loaded
                            // draft.
                            messageRef = message;
                            String logMsg = "ACTION_CONTINUE_FROM_DRAFT Message has been loaded, body=" + message.getMessageText();
                            run.run();
                        },
                        err -> {
                            // On error the form stays empty; the error message is shown and the
                            // loader hidden.
                            Toast.makeText(getActivity().getApplicationContext(), err.getMessage(), Toast.LENGTH_SHORT).show();
                            loader.hide();
                        },
                        () -> loader.hide()
                ));
    }

    /**
     * Shows a dialog for the picked attachment: Delete removes it from the list, and Cancel only
     * closes the dialog.
     */
    private void chooseActionForSelectedFile(ComposeAttachment attachment) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });

        alert.setPositiveButton(R.string.delete, (dialog, which) -> removementFileClicked(attachment));

        alert.setMessage(R.string.choose_your_action);
        alert.show();
    }


    private void onActionSendTo(Intent i) {
        // fills the form from a mailto: URI and from the standard share extras
        Uri uri = i.getData();

        // A mailto URI supplies body, CC, subject and To. Each address is added through its
        // encoded string form.
        if (MailTo.isMailTo(uri)) {
            MailTo mailto = MailTo.parse(uri);
            setBody(mailto.getBody());
            for (Address address : mailto.getCc()) {
                setCC(address.toEncodedString());
            }
            setSubject(mailto.getSubject());

            for (Address address : mailto.getTo()) {
                setTo(address.toEncodedString());
            }
        }
        // Runs after the mailto part, so a queued message's HTML replaces a mailto body.
        // EXTRA_TEXT below can replace it again.
        setQueue(i);

        // Each list extra is joined with commas before it reaches the setter for its field.
        ArrayList<String> strings = i.getStringArrayListExtra(Intent.EXTRA_EMAIL);
        if (strings != null) {
            setTo(StringUtils.join(strings, ","));
        }

        strings = i.getStringArrayListExtra(Intent.EXTRA_BCC);
        if (strings != null) {
            setBCC(StringUtils.join(strings, ","));
        }

        strings = i.getStringArrayListExtra(Intent.EXTRA_CC);
        if (strings != null) {
            setCC(StringUtils.join(strings, ","));
        }

        String subject = i.getStringExtra(Intent.EXTRA_SUBJECT);
        if (subject != null) {
            setSubject(subject);
        }

        String text = i.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            setHtmlBody(text);
        }

        // attachments shared via EXTRA_STREAM
        onActionSendMultiple(i);
    }

    private void setQueue(Intent i) {
        // The default of -1 means no queued message; it also keeps the queue menu hidden in
        // onCreateOptionsMenu.
        queueId = i.getLongExtra("QUEUE_ID", -1);
        // the queued HTML comes from the app's own outbox row, not from an extra that any app can send
        for (OutboxItem item : new OutboxDataSource(getContext()).items(fragArgs.getAccountName())) {
            // The id chooses which outbox row's HTML body is loaded into the editor.
            if (item.getId() == queueId) {
                ((RichEditor) composeView.findViewById(R.id.compose_input_message)).setHtml(item.getPayload().htmlBody);
            }
        }
    }

    /**
     * View intents are handled like sendto intents.
     */
    private void onActionView(Intent i) {
        onActionSendTo(i);
    }

    /**
     * Subscribes on an IO thread and adds each emitted attachment on the main thread, skipping
     * nulls. The list is refreshed on completion, and the loader is hidden on completion or on
     * error.
     */
    private void loadAttachmentView(Observable<ComposeAttachment> attachs) {
        subscriptions.add(
                attachs
                .subscribeOn(Schedulers.io()) //start request on bg thread
                .observeOn(AndroidSchedulers.mainThread()) //process result on main thread
                .subscribe(
                        attachment -> {
                            if(attachment != null)
                            fileListAdapter.add(attachment);
                        },
                        e -> {
                            Log.e(TAG, "Got error on attachment handling", e);
                            showExceptionToast(e);
                            loader.hide();
                        },
                        () -> {
                            fileListAdapter.notifyDataSetChanged();
                            loader.hide();
                        }
                )
        );
    }

    private void onActionSendMultiple(Intent i) {

        // Posted to composeView so it runs on a later main-thread turn. URIs that fail
        // isAttachableUri are skipped one by one.
        composeView.post(() -> {

            List<Parcelable> items = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (items == null) {
                return;
            }

            List<Observable<ComposeAttachment>> list = new LinkedList<>();
            for (Parcelable item : items) {
                Uri uri = (Uri) item;
                if (!isAttachableUri(uri)) {
                    Log.e(TAG, "Skipping attachment from app private storage");
                    continue;
                }
                list.add(IsFileComposeAttachmentAdapter.uriToAttachment(getContext(), uri));
            }

            // merge loads all files at once. In RxJava, the first error ends the merged stream, so
            // attachments that have not arrived yet are lost.
            loadAttachmentView(Observable.merge(list));
        });
    }


    /**
     * Runs after storage access is granted. Text in the first ClipData item becomes the body, and
     * then the single EXTRA_STREAM URI is attached if isAttachableUri allows it.
     */
    private void onActionSend(Intent i) {

        Parcelable item = i.getParcelableExtra(Intent.EXTRA_STREAM);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clip = i.getClipData();

            if (clip != null) {
                ClipData.Item clipItem = clip.getItemAt(0);
                if (clipItem != null) {
                    CharSequence charSequence = clipItem.getText();
                    if (charSequence != null) {
                        setHtmlBody(charSequence.toString());
                    }
                }
            }
        }

        if (item == null) {
            return;
        }

        Uri uri = (Uri) item;

        if (!isAttachableUri(uri)) {
            Log.e(TAG, "Skipping attachment from app private storage");
            return;
        }

        loadAttachmentView(IsFileComposeAttachmentAdapter.uriToAttachment(getContext(), uri));
    }

    /**
     * Decides whether a URI may be attached. A null URI is refused. A file URI is refused when its
     * canonical path is the app's data directory or lies under it. A content URI is refused when
     * its provider belongs to this package. Any other scheme, and an unknown provider, is allowed.
     */
    private boolean isAttachableUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        Context context = getContext();
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                return false;
            }
            try {
                // Canonical paths resolve ".." and symlinks before the prefix check. The appended
                // separator keeps a sibling such as dataDir+"x/f" from matching.
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
                return !(canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator));
            } catch (IOException e) {
                return false;
            }
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            // resolveContentProvider returns null for an unknown authority, which counts as
            // attachable.
            ProviderInfo info = authority == null ? null : context.getPackageManager().resolveContentProvider(authority, 0);
            return info == null || !context.getPackageName().equals(info.packageName);
        }
        return true;
    }

    /**
     * Builds a reply: an "RE: " subject, recipients, a quote without Subject and To lines, and
     * then the signature. With no messageRef it only shows a toast.
     */
    private void prepareReply() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText subject = (EditText) composeView.findViewById(R.id.compose_input_subject);
        subject.setText("RE: " + messageRef.getSubject());
        // Reply-To takes precedence; From is used only when Reply-To is empty. Null entries are
        // skipped.
        if (messageRef.getReplyTo().length > 0) {
            for (EmailAddress addr : messageRef.getReplyTo()) {
                if (addr != null) {
                    toEdit.addObject(emailAddressToContact(addr));
                }
            }
        } else if (messageRef.getFroms().length > 0) {
            for (EmailAddress addr : messageRef.getFroms()) {
                if (addr != null) {
                    toEdit.addObject(emailAddressToContact(addr));
                }
            }
        }
        StringBuilder message = getQuotedMessage(getString(R.string.reply_message), true);
        messageEditText.setHtml(message.toString());
        messageEditText.focusEditor();
        addSignature();
    }

    /**
     * Reply-all builds on the reply fields. To gets the original To minus the account's own
     * address and any address already present as text, followed by every Reply-To and From entry.
     */
    private void prepareReplyAll() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText subject = (EditText) composeView.findViewById(R.id.compose_input_subject);
        subject.setText("RE: " + messageRef.getSubject());
        if (messageRef.getTo() != null) {
            for (EmailAddress addr : messageRef.getTo()) {
                // This is a substring test on the field's text, so an address contained in what is
                // already there is skipped.
                if (addr.getAddress().equals(fragArgs.getAccountName()) || toEdit.getText().toString().contains(addr.getAddress())) {
                    String myLogMsg = "Found my address in to, skipping: " + addr.getAddress();
                } else {
                    toEdit.addObject(emailAddressToContact(addr));
                }
            }
        }
        // Reply-To and From are added without the own-address check; allowDuplicates(false) on the
        // field applies to them.
        for (EmailAddress addr : messageRef.getReplyTo()) {
            toEdit.addObject(emailAddressToContact(addr));
        }
        for (EmailAddress addr : messageRef.getFroms()) {
            toEdit.addObject(emailAddressToContact(addr));
        }

        // CC and BCC skip the same addresses. The row is shown once the original has at least one
        // entry, even if every entry was skipped.
        for (EmailAddress addr : messageRef.getCCs()) {
            if (addr.getAddress().equals(fragArgs.getAccountName()) || toEdit.getText().toString().contains(addr.getAddress())) {
            } else {
                ccEdit.addObject(emailAddressToContact(addr));
            }
            showCC();
        }

        EmailAddress[] bccs = messageRef.getBCCs();
        for (EmailAddress addr : bccs) {
            if (addr.getAddress().equals(fragArgs.getAccountName()) || toEdit.getText().toString().contains(addr.getAddress())) {
            } else {
                bccEdit.addObject(emailAddressToContact(addr));
            }
            showBcc();
        }

        StringBuilder message = getQuotedMessage(getString(R.string.reply_message), true);
        messageEditText.setHtml(message.toString());
        messageEditText.focusEditor();
        addSignature();
    }

    /**
     * Builds the full quote with Subject and To lines, for forwarding.
     */
    private StringBuilder getQuotedMessage(String replyMessage) {
        return getQuotedMessage(replyMessage, false);
    }

    /**
     * Escapes only markup characters. Example: Name <a@b> becomes Name &lt;a@b&gt;, so the
     * brackets show as text and don't open a tag.
     */
    private String escapeEmail(String from) {
        return HtmlEscape.escapeHtml(from, HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL, HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT);
    }

    /**
     * Builds the quote header with bold labels, separated by PRE_BREAK, then puts the original
     * HTML inside a blockquote. With in_reply_to true, the Subject and To lines are left out.
     */
    private StringBuilder getQuotedMessage(String replyMessage, boolean in_reply_to) {
        StringBuilder message = new StringBuilder();
        message.append(PRE_BREAK);
        message.append(replyMessage);
        message.append(PRE_BREAK);
        if (!in_reply_to) {
            message.append("<b>Subject: </b>");
            message.append(messageRef.getSubject());
            message.append(PRE_BREAK);
        }
        message.append("<b>Date: </b>");
        message.append(messageRef.getRecievedDateTimeAsIs());
        message.append(PRE_BREAK);
        message.append("<b>From: </b>");
        String from = escapeEmail(messageRef.toMailPrintableAddress());
        message.append(from);
        message.append(PRE_BREAK);

        if (!in_reply_to) {
            message.append("<b>To: </b>");
            for (EmailAddress mail : messageRef.getTo()) {
                String recp = escapeEmail(mail.toMailPrintableAddress());
                message.append(recp);
                message.append(", ");
            }
            // Deletes the last comma, so "a, b, " becomes "a, b ". With no comma at all, index -1
            // makes delete throw, and the empty catch keeps the header.
            try {
                int lastComa = message.lastIndexOf(",");
                message.delete(lastComa, lastComa + 1);
            } catch (Exception e) {

            }
            message.append(PRE_BREAK);
        }

        // CC entries keep their trailing ", " separator.
        if (messageRef.getCCs().length > 0) {
            message.append("<b>CC: </b>");
            for (EmailAddress mail : messageRef.getCCs()) {
                String recp = escapeEmail(mail.toMailPrintableAddress());
                message.append(recp);
                message.append(", ");
            }
            message.append(PRE_BREAK);
        }

        message.append(PRE_BREAK);
        message.append("<blockquote>");
        // The original body is inserted as HTML, not escaped.
        message.append(messageRef.getMessageText());
        message.append("</blockquote>");
        return message;
    }

    /**
     * Builds a forward: an "FWD: " subject, the full quote, and the original attachments as
     * references to its folder and uid. Focus goes to To, then the signature is added.
     */
    private void prepareForward() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText subject = (EditText) composeView.findViewById(R.id.compose_input_subject);
        subject.setText("FWD: " + messageRef.getSubject());
        StringBuilder message = getQuotedMessage(getString(R.string.forwared_message));
        messageEditText.setHtml(message.toString());

        messageEditText.requestFocus();



        for (Attachment att : messageRef.getAttachments()) {
            fileListAdapter.add(new AttachmentRefAdapter(att, messageRef.getFolder(), messageRef.getMsguid()));
        }

        fileListAdapter.notifyDataSetChanged();
        toEdit.requestFocus();
        addSignature();
    }

    /**
     * Restores a loaded draft into the form: subject, To, CC and BCC, which show their rows only
     * when they are non-empty, and its attachments as references. The body is set 500 ms later.
     */
    private void prepareCompose() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText subject = (EditText) composeView.findViewById(R.id.compose_input_subject);
        subject.setText(messageRef.getSubject());

        // The draft HTML goes in after a 500 ms delay, and addSignature looks for the signature
        // text in it.
        messageEditText.postDelayed(() -> {
            messageEditText.setHtml(messageRef.getMessageText());
            messageEditText.requestFocus();
        }, 500);

        for (EmailAddress addr : messageRef.getTo()) {
            toEdit.addObject(emailAddressToContact(addr));
        }

        if (messageRef.getCCs().length > 0) {
            for (EmailAddress addr : messageRef.getCCs()) {
                ccEdit.addObject(emailAddressToContact(addr));
            }
            showCC();
        }

        if (messageRef.getBCCs().length > 0) {
            for (EmailAddress addr : messageRef.getBCCs()) {
                bccEdit.addObject(emailAddressToContact(addr));
            }
            showBcc();
        }


        for (Attachment att : messageRef.getAttachments()) {
            fileListAdapter.add(new AttachmentRefAdapter(att, messageRef.getFolder(), messageRef.getMsguid()));
        }

        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the toolbar: home asks about discarding, the attach and recipient items act on the
     * form, and send, send-later, flush and delete queue or remove the message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.compose_add_attachment:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // From Jelly Bean on, the picker opens only after storage access is granted;
                    // older versions open it directly.
                    askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS, Manifest.permission.READ_EXTERNAL_STORAGE, this);
                } else {
                    addAttachment();
                }
                return true;
            case R.id.compose_add_cc:
                showCC();
                return true;
            case R.id.compose_add_bcc:
                showBcc();
                return true;
            case R.id.compose_send:
                // Kept so that failure paths can re-enable the item. It is disabled now to block a
                // second tap while sending.
                sendMenuItem = item;
                setMenuItemState(false);
                askSendIfEmptySubject(action, new Date());
                return true;
            case R.id.compose_send_later:
                // Opens the date-time picker; onSuccess then sends with the chosen date.
                showDelayDialog(action);
                return true;
            case R.id.flush_queue:
                MessageQueueFragment.flushQueue(fragArgs.getAccount(), appConf.getContentAuthority(), getContext());
                getActivity().finish();
                return true;
            case R.id.message_queue_action_delete:
                // Deletes the queued row this screen was opened for, and closes it.
                MessageQueueFragment.deleteMessage(new long[]{queueId}, fragArgs.getAccount(), getContext(), folderSync);
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends at once when a subject is present; otherwise it asks first. The dismiss listener
     * re-enables the send item whichever button closes the dialog.
     */
    private void askSendIfEmptySubject(int action, Date date) {
        EditText editText = (EditText) composeView.findViewById(R.id.compose_input_subject);
        if(editText.getText().length() > 0) {
            send(action, new Date());
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.sure_to_send_with_empty_subject);

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> setMenuItemState(true));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> send(action, date) );
        builder.setOnDismissListener(dialog -> setMenuItemState(true));
        builder.show();
    }

    /**
     * Ignores cancelled results and results without data. Otherwise it routes by request code:
     * file picks become attachments, and contact picks become tokens in the matching field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if(data == null) {
            return;
        }

        switch (requestCode) {

            case REQUEST_CODE_PICK_FILE:
                addAttachmentsFromResultIntent(data);
                break;
            case REQUEST_CONTACT_PICK_TO:
                for(Contact contact:intentToContact(data)) {
                    addRcipient(toEdit, contact);
                }
                break;
            case REQUEST_CONTACT_PICK_CC:
                for(Contact contact:intentToContact(data)) {
                    addRcipient(ccEdit, contact);
                }
                break;
            case REQUEST_CONTACT_PICK_BCC:
                for(Contact contact:intentToContact(data)) {
                    addRcipient(bccEdit, contact);
                }
                break;
        }
    }

    /**
     * On KitKat and later, a multi-select result arrives as ClipData, and each non-null URI is
     * attached. getData is used only when there is no ClipData.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addAttachmentsFromResultIntent(Intent data) {
        if (AndroidUtils.isPostKitKat()) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                int count = clip.getItemCount();
                for (int i = 0; i < count; ++i) {
                    ClipData.Item item = clip.getItemAt(i);
                    Uri uri = item.getUri();
                    if (uri != null) {
                        addSelectedFileToView(uri);
                    }
                }
                return;
            }

        }

        Uri item = data.getData();

        if (item != null) {
            addSelectedFileToView(item);
        }
    }

    /**
     * A null contact shows the no-email toast instead. Focus moves to the field that received the
     * contact.
     */
    private void addRcipient(ContactsCompletionView view, Contact contact) {
        if(contact == null) {
            Toast.makeText(getContext(), R.string.contact_has_no_email, Toast.LENGTH_SHORT).show();
            return;
        }
        view.addObject(contact);
        view.requestFocus();
    }

    private Contact emailAddressToContact(EmailAddress emailAddress) {
        // The contact is built with no id, from the address's personal name and address.
        return new Contact(null, emailAddress.getPersonal(), emailAddress.getAddress(), null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A positive queueId means the message is being edited from the outbox, so the queue menu
        // with flush and delete is shown.
        inflater.inflate(queueId > 0 ? R.menu.compose_menu_queue : R.menu.compose_menu, menu);
    }

    /**
     * Removes the attachment from the list and refreshes it.
     */
    public void removementFileClicked(ComposeAttachment fi) {
        fileListAdapter.remove(fi);
        fileListAdapter.notifyDataSetChanged();
    }

    private void setTo(String to) {
        if (to == null) {
            return;
        }
        // The whole string goes through EmailAddress.from, and a null result adds nothing.
        EmailAddress address = EmailAddress.from(to);
        if(address != null) {
            toEdit.addObject(emailAddressToContact(address));
        }
    }

    private void setCC(String cc) {
        if (cc == null) {
            return;
        }
        // CC text is appended as plain text after finishing any pending completion; it is parsed
        // only at send time by getAddressFromEditField.
        ccEdit.performCompletion();
        ccEdit.append(cc);
        showCC();
    }

    private void setBCC(String bcc) {
        if (bcc == null) {
            return;
        }
        // BCC text replaces what the field held.
        bccEdit.setText(bcc);
        showBcc();

    }

    private void setSubject(String subject) {
        if (subject == null) {
            return;
        }
        EditText editText = (EditText) composeView.findViewById(R.id.compose_input_subject);
        editText.setText(subject);
    }

    private void setBody(String body) {
        if (body == null) {
            return;
        }
        RichEditor richText = (RichEditor) composeView.findViewById(R.id.compose_input_message);
        // The body is escaped, so shared text appears literally: <b>hi</b> becomes
        // &lt;b&gt;hi&lt;/b&gt;.
        richText.setHtml(HtmlEscape.escapeHtml4Xml(body));
    }

    private void setHtmlBody(String body) {
        if (body == null) {
            return;
        }
        RichEditor richText = (RichEditor) composeView.findViewById(R.id.compose_input_message);
        // EXTRA_TEXT and clip text get the same HTML4 escaping as setBody.
        richText.setHtml(HtmlEscape.escapeHtml4Xml(body));
    }

    private void showCC() {
        // Showing a row also moves focus to its field.
        ccLayout.setVisibility(View.VISIBLE);
        ccEdit.requestFocus();
    }

    private void showBcc() {
        bccLayout.setVisibility(View.VISIBLE);
        bccEdit.requestFocus();
    }

    private void addAttachment() {
        Intent chooseFile;
        Intent intent;
        // Asks for any openable content type through a chooser with no title; the result arrives
        // as REQUEST_CODE_PICK_FILE.
        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType("*/*");
        intent = Intent.createChooser(chooseFile, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }

    private void addSelectedFileToView(Uri file) {
        // A pick can return after the view is gone; isReady() drops it then, and isAttachableUri
        // filters private files.
        if (!isReady()) {
            Log.e(TAG, "View is not ready");
            return;
        }

        if (!isAttachableUri(file)) {
            Log.e(TAG, "Skipping attachment from app private storage");
            return;
        }

        loadAttachmentView(IsFileComposeAttachmentAdapter.uriToAttachment(getContext(), file));

    }

    /**
     * Rebuilds the list from scratch. URI attachments are loaded again asynchronously, references
     * are re-added directly, and other entries are dropped.
     */
    private void reAddAttachments(ComposeAttachment[] atts) {
        fileListAdapter.clear();
        for (ComposeAttachment att : atts) {
            if (att.getUri() != null) {
                addSelectedFileToView(att.getUri());
            } else {
                if (att.isRef()) {
                    fileListAdapter.add(att);
                }
            }
        }
    }

    /**
     * Contact tokens come first, then addresses typed as text. Each contact's email may parse into
     * several addresses, and all of them take the contact's name. Any parse failure becomes an
     * AddressException with the localized invalid-address text, which actualSend shows.
     */
    private InternetAddress[] listOfContactsToInternetAddressArray(List<Contact> contactsList, List<InternetAddress> addresses) throws AddressException {
        List<InternetAddress> items = new LinkedList<>();

        for(Contact contact: contactsList){
            try {
                for(Address address:Address.parse(contact.getEmail())) {
                    items.add(new InternetAddress(address.getAddress(), contact.getName()));
                }
            }catch (Exception e) {
                throw new AddressException(getString(R.string.address_is_invalid));
            }
        }

        for(InternetAddress address: addresses) {
            try {
                for(Address parsedAddr: Address.parse(address.getAddress())) {
                    items.add(new InternetAddress(parsedAddr.getAddress(), parsedAddr.getPersonal()));
                }
            } catch (Exception e) {
                throw new AddressException(getString(R.string.address_is_invalid));
            }
        }

        return items.toArray(new InternetAddress[0]);
    }



    /**
     * Collects the attachments and adds up their sizes. If the total is over the configured
     * maximum, it throws with a readable message such as "limit 30 MB of 25 MB"; actualSend
     * catches this and shows it.
     */
    private ComposeAttachment[] getAttachments() {
        int size = fileListAdapter.getCount();
        ComposeAttachment[] atts = new ComposeAttachment[size];
        long fullSize = 0;
        for (int i = 0; i < size; ++i) {
            atts[i] = fileListAdapter.getItem(i);
            fullSize += atts[i].getSize();
        }

        if (fullSize > appConf.getMaxMessageSize()) {
            throw new IllegalArgumentException(getContext().getString(R.string.message_size_limit) + " " + StringUtils.bytesToHumanReadable(fullSize) + " " + getContext().getString(R.string.of) + " " + StringUtils.bytesToHumanReadable(appConf.getMaxMessageSize()));
        }
        return atts;
    }

    public void send(int action, Date date) {
        // The dialog appears only on mobile data with the Wi-Fi-only preference on and at least
        // one attachment present.
        if(AndroidUtils.isMobileData(getContext())
                && prefs.isAttachmentsAllowedOnlyWifi()
                && fileListAdapter.getCount()>0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.attachment_data_network);
            builder.setMessage(R.string.attachment_sending_via_data_network_is_disabled);

            // Enable saves the mobile-allowed preference and sends. Outbox keeps the stored
            // preference. Send-just-this allows mobile data for this message only. Cancelling
            // re-enables the send item.
            builder.setPositiveButton(R.string.enable_and_send, (dialog, which) -> {
                prefs.setAttachmentDataNewtork(Prefs.ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE);
                actualSend(action, date, Prefs.ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE);
            });

            builder.setNeutralButton(R.string.just_put_in_outbox, (dialog, which) -> {
                actualSend(action, date, prefs.getAttachmentDataNewtork());
            });

            builder.setNegativeButton(R.string.send_just_this, (dialog, which) -> {
                actualSend(action, date, Prefs.ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE);
            });

            builder.setOnCancelListener(dialog -> setMenuItemState(true));
            builder.show();



        } else {
            actualSend(action, date, prefs.getAttachmentDataNewtork());
        }

    }

    /**
     * Checks To, CC and BCC, the subject, body and size, then starts MessageQueueingTask with the
     * message. Each failed check shows a toast, re-enables send and returns before the loader
     * appears. Afterwards it stores all recipients and asks for WRITE_CONTACTS to save them.
     */
    public void actualSend(int action, Date date, int allowOnDataNet) {
        if (!isReady()) {
            Log.e(TAG, "View is not ready");
            return;
        }

        InternetAddress[] toAddrs;
        try {
            toAddrs = listOfContactsToInternetAddressArray(toEdit.getObjects(), getAddressFromEditField(toEdit));
        } catch (AddressException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }
        InternetAddress[] ccAddrs;
        try {
            ccAddrs = listOfContactsToInternetAddressArray(ccEdit.getObjects(), getAddressFromEditField(ccEdit));
        } catch (AddressException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }
        InternetAddress[] bccAddrs;
        try {
            bccAddrs = listOfContactsToInternetAddressArray(bccEdit.getObjects(), getAddressFromEditField(bccEdit));
        } catch (AddressException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }
        // At least one recipient is needed across the three fields.
        if (toAddrs.length == 0 && ccAddrs.length == 0 && bccAddrs.length == 0) {
            Toast.makeText(getContext(), R.string.address_is_invalid, Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        EditText editText = (EditText) composeView.findViewById(R.id.compose_input_subject);
        String sub = editText.getText().toString();


        String body = messageEditText.getHtml();

        ComposeAttachment[] atts;
        try {
            atts = getAttachments();
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        loader.show();
        String refFolder = messageRef == null ? null : messageRef.getFolder();
        long refUid = messageRef == null ? 0 : messageRef.getMsguid();

        // An explicit From address is passed only when the alias has more than one identity;
        // otherwise null is passed.
        MessageQueueingTask.MessageData msg = new MessageQueueingTask.MessageData(
                personalFrom,
                toAddrs,
                ccAddrs,
                bccAddrs,
                sub,
                body,
                atts,
                refFolder,
                refUid,
                allowOnDataNet,
                alias != null && alias.getIdentities() != null && alias.getIdentities().length > 1 ?
                        new InternetAddress[] { aliasToAddress() } : null
        );

        Intent intent = new Intent(getContext(), MessageQueueingTask.class);
        // send_on carries the send time in epoch milliseconds: now for a direct send, or the
        // picked time when sent later.
        intent.putExtra("send_on", date.getTime());

        MessageQueueingTask.fillIntent(intent, msg, fragArgs.getAccount(), action);

        // The callback hides the loader, shows the draft or outbox toast and closes the screen,
        // but only if the fragment is still attached.
        new MessageQueueingTask(folderSync, getContext(), result -> {
            if (isAdded()) {
                loader.hide();
                if(action == ACTION_SAVE_DRAFT) {
                    Toast.makeText(getContext(), R.string.message_has_been_saved_to_draft, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.message_has_been_added_to_outbox, Toast.LENGTH_LONG).show();
                }
                getActivity().finish();
            }
        }).execute(intent);

        // To, CC and BCC are concatenated in that order. Example: 2+1+0 addresses give a
        // three-element array.
        InternetAddress[] intAdress = new InternetAddress[toAddrs.length + ccAddrs.length + bccAddrs.length];
        System.arraycopy(toAddrs, 0, intAdress, 0, toAddrs.length);
        System.arraycopy(ccAddrs, 0, intAdress, toAddrs.length, ccAddrs.length);
        System.arraycopy(bccAddrs, 0, intAdress, toAddrs.length + ccAddrs.length, bccAddrs.length);
        addrsToSave = intAdress;

        // This runs right after the task starts and does not wait for it. The grant leads to
        // addContactFromAddress(addrsToSave).
        askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_SAVE, Manifest.permission.WRITE_CONTACTS, this);
    }

    private void showDelayDialog(int action) {
        // Targeting this fragment sends the picked date to onSuccess.
        DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.setTargetFragment(this, REQUEST_DATETIME_PICKED);
        dialog.show(getSupportActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Adds each recipient to the account's local address book on an IO thread, then commits once.
     * A failure for one address is logged and the rest continue.
     */
    private void addContactFromAddress(InternetAddress[] to) {
        if(!hasPermissions(new String[]{Manifest.permission.WRITE_CONTACTS})) {
            Log.e(TAG, "Some bizzare thing happened, contacts granted but perms not here");
            return;
        }

        LocalAddressBook addressBook = localAddressBookFactory.createLocal(fragArgs.getAccount());

        Observable.defer(() -> {

                    return Observable.create(
                            subscriber -> {

                                for (Address address : to) {

                                    try {
                                        String personal = address.getPersonal();
                                        // Without a personal name, the contact is named after the
                                        // text before the first @.
                                        if(personal == null) personal = address.getAddress().split("@")[0];
                                        ContactBuilder builder = new ContactBuilder();
                                        builder.addEmail(address.getAddress(), true);
                                        builder.setName(personal, "", "");
                                        addressBook.addIfNotExists(builder.build());
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failure to add contact", e);
                                    }

                                }
                                // A single commit after the loop writes all contacts that were
                                // added.
                                try {
                                    addressBook.commit();
                                } catch (LocalStorageException e) {
                                    Log.e(TAG, "Failure to commit contacts", e);
                                }

                                subscriber.onCompleted();
                            }
                    );
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        p -> {

                        },
                        e -> {
                            Log.e(TAG, "Failure to add contact", e);
                            showExceptionToast(e);
                        }
                );


    }

    /**
     * Asks before leaving. Discard closes the screen, and save-copy goes through send with
     * ACTION_SAVE_DRAFT, so the wifi check and the draft toast apply.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.discard_message);
        builder.setMessage(R.string.changes_will_be_lost);

        builder.setNegativeButton(R.string.discard, (dialog, which) -> {
            getActivity().finish();
        });

        builder.setPositiveButton(R.string.save_copy, (dialog, which) -> {
            send(ACTION_SAVE_DRAFT, new Date());
        });

        builder.show();

    }

    /**
     * The date picker was cancelled; nothing needs to be undone.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Turns the picker's key_result bundles into contacts, using the display name and address of
     * each bundle.
     */
    private Contact[] intentToContact(Intent intent) {
        ArrayList<Parcelable> items = intent.getParcelableArrayListExtra("key_result");
        Contact[] result = new Contact[items.size()];
        for(int i = 0; i < result.length; i++) {
            result[i] = new Contact();
            Bundle item = (Bundle) items.get(i);
            result[i] = new Contact(null, item.getString("key_display_name"), item.getString("key_address"), "0");
        }
        return result;
    }

    /**
     * Factory that attaches the built FragmentArgs as the fragment's arguments.
     */
    public static ComposeFragment newInstance(FragmentArgs.ArgBuilder args){
        ComposeFragment fragment = new ComposeFragment();
        fragment.setArguments(args.build());
        return fragment;
    }

    /**
     * The picker's chosen date becomes send_on for the current action.
     */
    @Override
    public void onSuccess(Date date) {
        send(action, date);
    }


    /**
     * Only the first grant result is checked. A zero-delay Timer moves the handling to its own
     * thread, cancels itself and then posts onPermissionGranted to the UI thread, outside this
     * callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask(){
                @Override
                public void run() {
                    timer.cancel();
                    getActivity().runOnUiThread(() -> onPermissionGranted(requestCode));
                }
            }, 0);
        }
    }

    /**
     * Resumes the action that waited on a permission. Contact codes open the picker for their
     * field, and storage codes open the file chooser or re-read the activity's intent for shared
     * files. The save code writes addrsToSave.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CONTACT_PICK_TO:
                launchContactSelector(REQUEST_CONTACT_PICK_TO);
                break;
            case MY_PERMISSIONS_REQUEST_CONTACT_PICK_CC:
                launchContactSelector(REQUEST_CONTACT_PICK_CC);
                break;

            case MY_PERMISSIONS_REQUEST_CONTACT_PICK_BCC:
                launchContactSelector(REQUEST_CONTACT_PICK_BCC);
                break;
            case MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS:
                addAttachment();
                break;
            case MY_PERMISSIONS_REQUEST_CONTACT_SAVE:
                addContactFromAddress(addrsToSave);
                break;
            case MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND:
                onActionSend(getActivity().getIntent());
                break;
            case MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE:
                onActionSendMultiple(getActivity().getIntent());
                break;
        }
    }

    /**
     * sendMenuItem is null until send is first tapped, so this does nothing before then.
     */
    private void setMenuItemState(boolean state) {
        if(sendMenuItem != null) {
            sendMenuItem.setEnabled(state);
        }
    }
}
