/*
 * Lists one account's outbox rows, read fresh from OutboxDataSource on every load. load runs on
 * resume, after each sync-state broadcast and after a flush, and rebuilds the adapter each time. A
 * tap turns the row's stored MessageData into a compose intent. The static helpers flush or delete
 * queued rows and are also called from outside this list.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.FragmentArgs;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.rx.RxBroadcast;
import lv.inbox.v2.folders.data.FolderSync;

import rx.Subscription;

/**
 * The account's outbox: queued messages with their send time, failed ones with their error. A tap
 * reopens one in compose (with QUEUE_ID); "send now" flushes the queue. The list reloads after each
 * sync.
 */
public class MessageQueueFragment extends Fragment {
    private ListView list;
    /**
     * Lives from onCreate to onDestroy, longer than the view, so load must check that the fragment
     * still has a context.
     */
    private Subscription syncs;

    /** Queues all of the account's outbox messages to go now, and asks for the sync that sends them. */
    public static void flushQueue(Account account, String contentAuthority, Context context) {
        new OutboxDataSource(context).flush(account.name);
        // The sync is asked for on INBOX/sent.
        new MailSyncRequester().requestSyncToServer(account, contentAuthority, "INBOX/sent", context);
    }

    public static void deleteMessage(long[] queueIds, Account account, Context context, FolderSync folderSync) {
        new OutboxDataSource(context).delete(queueIds);
        // After deleting the rows, folderSync.outbox is called for the account, as queueing does
        // after an insert.
        folderSync.outbox(account.name);
    }

    private Account account() {
        // Read from the arguments on each call, as set up by OutboxActivity.
        return FragmentArgs.newInstance(this).getAccount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        IntentFilter filter = new IntentFilter(MailSyncAdapter.SYNC_STATE);
        // The package category limits reloads to this app's own sync-state broadcasts. Errors are
        // ignored.
        filter.addCategory(requireContext().getPackageName());
        syncs = RxBroadcast.fromBroadcast(requireContext(), filter).subscribe(intent -> load(), e -> { });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onDestroy() {
        syncs.unsubscribe();
        super.onDestroy();
    }

    private void load() {
        Context context = getContext();
        // A broadcast can arrive while the fragment is detached. Then there is no context and no
        // reload.
        if (context == null) {
            return;
        }
        List<OutboxItem> items = new OutboxDataSource(context).items(account().name);
        // text1 is passed so the ArrayAdapter base getView can bind. Both lines are overwritten
        // below.
        list.setAdapter(new ArrayAdapter<OutboxItem>(context, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                OutboxItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getSubject().isEmpty() ? getString(R.string.no_subject) : item.getSubject());
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.getStatus() == OutboxItem.STATUS_FAILED
                        ? item.getLastError() + " (" + item.getTryCount() + ")" : DateUtil.dateToLongString(item.getSendOn().getTime(), context));
                return view;
            }
        });
        // Uses the items list from this load, which matches the adapter's positions.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(composeIntent(items.get(position))));
    }

    /** Compose filled with the queued message: recipients, subject and its files; compose takes the text from the row of QUEUE_ID. */
    private Intent composeIntent(OutboxItem item) {
        MessageQueueingTask.MessageData m = item.getPayload();
        ArrayList<Uri> files = new ArrayList<>();
        for (ComposeAttachment a : m.attachments) {
            // Only attachments that are not refs go out as stream URIs. Ref attachments are left
            // out of the intent.
            if (!a.isRef()) {
                files.add(a.getUri());
            }
        }
        return new Intent(Intent.ACTION_SENDTO).setClass(requireContext(), ComposeActivity.class)
                .putExtra(Prefs.ACTIVE_USER, item.getAccount())
                .putExtra("QUEUE_ID", item.getId())
                .putExtra(Intent.EXTRA_EMAIL, addresses(m.to))
                .putExtra(Intent.EXTRA_CC, addresses(m.cc))
                .putExtra(Intent.EXTRA_BCC, addresses(m.bcc))
                .putExtra(Intent.EXTRA_SUBJECT, m.subject)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
    }

    /**
     * Keeps only the bare address. Personal names are dropped.
     */
    private static ArrayList<String> addresses(InternetAddress[] addresses) {
        ArrayList<String> list = new ArrayList<>();
        for (InternetAddress address : addresses) {
            list.add(address.getAddress());
        }
        return list;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.flush_queue, Menu.NONE, R.string.flush_queue);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.flush_queue) {
            flushQueue(account(), new AppConf(requireContext()).getContentAuthority(), requireContext());
            // Reloads at once so the list shows the flushed rows without waiting for the sync
            // broadcast.
            load();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
