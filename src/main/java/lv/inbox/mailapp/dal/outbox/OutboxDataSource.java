/*
 * Turns the outbox table's rows into OutboxItem objects and back, with the payload and the address
 * lists kept as Gson JSON text. Every source built from one application context writes through the
 * same OutboxDatabaseHelper, which the constructor picks under the class lock. Reads go through
 * query(), which orders rows by id. setStatus, flush and delete change rows in place, so an
 * OutboxItem read earlier keeps its old values.
 */
package lv.inbox.mailapp.dal.outbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.OutboxDatabaseHelper;
import lv.inbox.mailapp.rest.model.AttachmentRefAdapter;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter;

/** The outbox table: queued messages are written, read back, marked and removed here. */
public class OutboxDataSource {
    /** Reads the attachments back as the kind they were written: a reference holds "attachment". */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ComposeAttachment.class, (JsonDeserializer<ComposeAttachment>) (json, type, context) ->
                    context.deserialize(json, json.getAsJsonObject().has("attachment") ? AttachmentRefAdapter.class : IsFileComposeAttachmentAdapter.class))
            .create();

    /**
     * Static and guarded by the class lock: shared is the helper made last, and sharedFor is the
     * application context it was made for.
     */
    private static OutboxDatabaseHelper shared;
    private static Context sharedFor;

    private final OutboxDatabaseHelper helper;

    /** The sources of one application share one open database. */
    public OutboxDataSource(Context context) {
        synchronized (OutboxDataSource.class) {
            Context app = context.getApplicationContext();
            // Contexts are compared by identity. The first call finds sharedFor null and creates
            // the helper. A different application context replaces it, while older sources keep
            // the helper held in their final field.
            if (sharedFor != app) {
                shared = new OutboxDatabaseHelper(app);
                sharedFor = app;
            }
            helper = shared;
        }
    }

    /**
     * SQLiteOpenHelper opens the database on the first call and returns the same open one after
     * that, so each method can call this freely.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /** Stores the item; answers its new id. */
    public long insert(OutboxItem item) {
        // insertOrThrow raises SQLException on failure instead of returning -1.
        return db().insertOrThrow(OutboxTable.TABLE_NAME, null, item.toContentValues());
    }

    /** Every item of the account, oldest first. */
    public List<OutboxItem> items(String accountName) {
        return query(OutboxTable.COLUMN_ACCOUNT + "=?", accountName);
    }

    /** The account's queued items whose send time has come. */
    public List<OutboxItem> due(String accountName, long now) {
        // Due means send_on at or before now: with send_on 1000 and now 1000 the item is returned,
        // and with now 999 it is not. flush writes System.currentTimeMillis, so now belongs in the
        // same milliseconds.
        return query(OutboxTable.COLUMN_ACCOUNT + "=? and " + OutboxTable.COLUMN_STATUS + "=? and " + OutboxTable.COLUMN_SEND_ON + "<=?",
                accountName, String.valueOf(OutboxItem.STATUS_QUEUED), String.valueOf(now));
    }

    public int count(String accountName) {
        // Counts every row of the account whatever its status, then narrows the long count to int.
        return (int) DatabaseUtils.queryNumEntries(db(), OutboxTable.TABLE_NAME, OutboxTable.COLUMN_ACCOUNT + "=?", new String[]{accountName});
    }

    private List<OutboxItem> query(String selection, String... args) {
        List<OutboxItem> items = new ArrayList<>();
        // Rows come in ascending id order. Try-with-resources closes the cursor even when item()
        // throws, and no match gives an empty list.
        try (Cursor c = db().query(OutboxTable.TABLE_NAME, OutboxTable.ALL_COLUMNS, selection, args, null, null, OutboxTable.COLUMN_ID)) {
            while (c.moveToNext()) {
                items.add(item(c));
            }
        }
        return items;
    }

    /** The item at the cursor's row, read column by column. */
    public static OutboxItem item(Cursor c) {
        // The payload is parsed first because its allowOnDataNetwork value is passed on too. Each
        // getColumnIndexOrThrow needs the cursor to carry that column, as ALL_COLUMNS does.
        MessageQueueingTask.MessageData payload = gson.fromJson(c.getString(c.getColumnIndexOrThrow(OutboxTable.COLUMN_PAYLOAD)), MessageQueueingTask.MessageData.class);
        return new OutboxItem(
                c.getLong(c.getColumnIndexOrThrow(OutboxTable.COLUMN_ID)),
                c.getInt(c.getColumnIndexOrThrow(OutboxTable.COLUMN_ACTION)),
                c.getString(c.getColumnIndexOrThrow(OutboxTable.COLUMN_ACCOUNT)),
                payload,
                c.getString(c.getColumnIndexOrThrow(OutboxTable.COLUMN_ENV_SUBJECT)),
                gson.fromJson(c.getString(c.getColumnIndexOrThrow(OutboxTable.COLUMN_ENV_TO)), InternetAddress[].class),
                new Date(c.getLong(c.getColumnIndexOrThrow(OutboxTable.COLUMN_DATETIME))),
                c.getInt(c.getColumnIndexOrThrow(OutboxTable.COLUMN_TRIES_COUNT)),
                c.getInt(c.getColumnIndexOrThrow(OutboxTable.COLUMN_STATUS)),
                c.getString(c.getColumnIndexOrThrow(OutboxTable.COLUMN_LAST_ERROR)),
                new Date(c.getLong(c.getColumnIndexOrThrow(OutboxTable.COLUMN_SEND_ON))),
                c.getString(c.getColumnIndexOrThrow(OutboxTable.COLUMN_FOLDER)),
                c.getLong(c.getColumnIndexOrThrow(OutboxTable.COLUMN_MSGUID)),
                payload.allowOnDataNetwork,
                c.getInt(c.getColumnIndexOrThrow(OutboxTable.COLUMN_HAS_ATTACHMENT)) != 0,
                gson.fromJson(c.getString(c.getColumnIndexOrThrow(OutboxTable.COLUMN_FROM_EMAIL)), InternetAddress[].class));
    }

    /** A failed try counts one more try and keeps the error. */
    public void setStatus(OutboxItem item, int status, String error) {
        ContentValues v = new ContentValues();
        v.put(OutboxTable.COLUMN_STATUS, status);
        v.put(OutboxTable.COLUMN_LAST_ERROR, error);
        v.put(OutboxTable.COLUMN_DATETIME, System.currentTimeMillis());
        // The try count grows only for STATUS_FAILED: an item with 2 tries set to failed stores 3,
        // and set to any other status it stays at 2. The time is stamped on every change.
        v.put(OutboxTable.COLUMN_TRIES_COUNT, item.getTryCount() + (status == OutboxItem.STATUS_FAILED ? 1 : 0));
        db().update(OutboxTable.TABLE_NAME, v, OutboxTable.COLUMN_ID + "=?", new String[]{String.valueOf(item.getId())});
    }

    /** Queues every item of the account again, to be sent now. */
    public void flush(String accountName) {
        ContentValues v = new ContentValues();
        v.put(OutboxTable.COLUMN_STATUS, OutboxItem.STATUS_QUEUED);
        // Every row of the account, failed ones included, goes back to queued with send_on now, so
        // the next due() call returns them all. Tries and last error stay as they were.
        v.put(OutboxTable.COLUMN_SEND_ON, System.currentTimeMillis());
        db().update(OutboxTable.TABLE_NAME, v, OutboxTable.COLUMN_ACCOUNT + "=?", new String[]{accountName});
    }

    public void delete(long... ids) {
        // Each id gets its own delete. No ids does nothing, and an id without a row changes
        // nothing.
        for (long id : ids) {
            db().delete(OutboxTable.TABLE_NAME, OutboxTable.COLUMN_ID + "=?", new String[]{String.valueOf(id)});
        }
    }
}
