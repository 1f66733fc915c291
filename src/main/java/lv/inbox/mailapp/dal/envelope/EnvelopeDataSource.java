/*
 * Wraps the process-wide SQLite store for one account name. Every query and statement is filtered
 * by that name. Reads return cursors or models rebuilt from rows, with address lists stored as
 * Gson JSON text. Writes go through update or a transaction and then notify the envelope list Uri,
 * so observing cursors reload. Sync feeds data in through insert and apply, which also keep
 * highestmodseq and uidvalidity per folder. The UI reads through the cursor queries and changes
 * flags and state by row id.
 */
package lv.inbox.mailapp.dal.envelope;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.MailDatabaseHelper;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.util.AppConf;

/**
 * The envelopes and folder states of one account in the local store. Flags: 1 unseen, 2 seen,
 * 4 important, 8 answered, 16 forwarded. States: 2 shown, 4 hidden until its delete is done.
 * Every change notifies the envelope list Uri.
 */
public class EnvelopeDataSource {
    public interface Factory {
        EnvelopeDataSource create(String accountName);
    }

    /**
     * The cursor queries filter on the literal state=2, so STATE_SHOWN has to stay equal to it.
     */
    public static final int STATE_SHOWN = 2;
    public static final int STATE_HIDDEN = 4;
    /**
     * Newest first. Envelopes with the same date are ordered by the higher uid first.
     */
    private static final String ORDER = "date desc, msguid desc";
    private static final Gson gson = new Gson();

    private final Context context;
    private final AppConf appConf;
    private final String account;

    public EnvelopeDataSource(Context context, String accountName) {
        // The application context is kept, so a long-lived instance holds no activity, and
        // MailDatabaseHelper.get finds the same instance for it.
        this.context = context.getApplicationContext();
        this.appConf = new AppConf(this.context);
        this.account = accountName;
    }

    private SQLiteDatabase db() {
        return MailDatabaseHelper.get(context).getWritableDatabase();
    }

    private void changed() {
        // Any cursor whose notification Uri is the envelope list Uri is told to requery.
        context.getContentResolver().notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null);
    }

    /** "column in (?,?,..) and account=?" for n values. */
    private static String in(String column, int n) {
        // For example, n = 3 gives "_id in (?,?,?) and account=?". An n of 0 gives an empty list,
        // which SQLite accepts and which matches no row.
        StringBuilder sql = new StringBuilder(column + " in (");
        for (int i = 0; i < n; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        return sql.append(") and account=?").toString();
    }

    /** The SQL arguments in order; a long[] gives one argument per element. */
    private static String[] args(Object... values) {
        // Arguments must be passed in the order of the placeholders. For example, args(4, {7, 9},
        // "a") gives ["4", "7", "9", "a"] for "flags | ?", then the two ids, then the account.
        List<String> args = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof long[]) {
                for (long id : (long[]) value) {
                    args.add(String.valueOf(id));
                }
            } else {
                args.add(String.valueOf(value));
            }
        }
        return args.toArray(new String[0]);
    }

    public boolean isEmpty(String folder) {
        // Counts rows in every state, hidden ones included.
        return DatabaseUtils.queryNumEntries(db(), "envelopes", "account=? and folder=?", new String[]{account, folder}) == 0;
    }

    public FolderState getState(String folder) {
        try (Cursor c = db().query("folder_state", new String[]{"highestmodseq", "uidvalidity"},
                "account=? and folder=?", new String[]{account, folder}, null, null, null)) {
            // Returns null when the folder has never been synced or has been cleared since.
            return c.moveToFirst() ? new FolderState(c.getLong(0), c.getLong(1)) : null;
        }
    }

    /** The shown envelopes among the row ids that have every bit of filterFlag (0: all). */
    public Cursor getCursorForRowIds(long[] rowIds, int filterFlag) {
        // The bound values arrive as text. The cast makes the comparison numeric; without it, an
        // integer result would never equal the text. For example, a filterFlag of 1 keeps only
        // rows with bit 1 set, while 0 gives flags & 0 = 0, which matches every row.
        return db().query("envelopes", null, in("_id", rowIds.length) + " and state=2 and (flags & ?)=cast(? as integer)",
                args(rowIds, account, filterFlag, filterFlag), null, null, ORDER);
    }

    /** The folder's shown envelopes with every bit of filterFlag, whose subject or sender holds the query (null: all). */
    public Cursor getCursorForEnvelopesByFolderFlagAndQuery(String folder, int filterFlag, String query) {
        // A null query becomes "%%", which matches any non-null subject or sender. The % and _
        // characters inside the query also act as wildcards. The sender is matched against its
        // JSON text.
        String like = "%" + (query == null ? "" : query) + "%";
        return db().query("envelopes", null, "account=? and folder=? and state=2 and (flags & ?)=cast(? as integer) and (subject like ? or froms like ?)",
                new String[]{account, folder, String.valueOf(filterFlag), String.valueOf(filterFlag), like, like}, null, null, ORDER);
    }

    public Envelope[] getEnvelopes(long[] rowIds) {
        List<Envelope> envelopes = new ArrayList<>();
        // Rows come back in ORDER, not in the order of rowIds. Ids that are missing or belong to
        // another account are simply absent, so the result can be shorter than rowIds.
        try (Cursor c = db().query("envelopes", null, in("_id", rowIds.length), args(rowIds, account), null, null, ORDER)) {
            while (c.moveToNext()) {
                envelopes.add(envelope(c));
            }
        }
        return envelopes.toArray(new Envelope[0]);
    }

    public long[] idsForState(String folder, int state) {
        try (Cursor c = db().query("envelopes", new String[]{"_id"}, "account=? and folder=? and state=?",
                new String[]{account, folder, String.valueOf(state)}, null, null, null)) {
            // The array is sized from getCount, so every row fills exactly one slot.
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        }
    }

    private int update(String sql, String[] args) {
        // Each statement is compiled, run and closed once per call. The notification fires even
        // when no row changed.
        try (SQLiteStatement statement = db().compileStatement(sql)) {
            statement.bindAllArgsAsStrings(args);
            int count = statement.executeUpdateDelete();
            changed();
            return count;
        }
    }

    public int addFlag(long[] rowIds, int flag) {
        // OR adds the bit and leaves the others as they are. For example, flags 1 with a flag of 4
        // gives 5.
        return update("update envelopes set flags = flags | ? where " + in("_id", rowIds.length), args(flag, rowIds, account));
    }

    public int removeFlag(long[] rowIds, int flag) {
        // AND NOT clears only that bit. For example, flags 6 with a flag of 4 gives 2.
        return update("update envelopes set flags = flags & ~? where " + in("_id", rowIds.length), args(flag, rowIds, account));
    }

    public int setState(long[] rowIds, int state) {
        // Row ids of other accounts are not touched, because in() also adds account=?.
        return update("update envelopes set state = ? where " + in("_id", rowIds.length), args(state, rowIds, account));
    }

    public int deleteByRowIds(long[] rowIds) {
        return update("delete from envelopes where " + in("_id", rowIds.length), args(rowIds, account));
    }

    public int deleteByMsgUids(String folder, long[] msguids) {
        // The argument order follows the SQL: first the folder, then the uids, then the account.
        return update("delete from envelopes where folder=? and " + in("msguid", msguids.length), args(folder, msguids, account));
    }

    /** Marks every envelope of the folder seen. */
    public int markAllAsRead(String folder) {
        // Clears bit 1 (unseen) and sets bit 2 (seen). For example, flags 5 becomes (5 & ~1) | 2 =
        // 6.
        return update("update envelopes set flags = (flags & ~1) | 2 where account=? and folder=?", new String[]{account, folder});
    }

    /** Forgets the folder's envelopes and state, so the next sync loads it afresh. */
    public void clear(String folder) {
        // The state is removed first, so getState returns null and the next sync starts from
        // nothing. Only the envelope delete goes through update, which notifies.
        db().delete("folder_state", "account=? and folder=?", new String[]{account, folder});
        update("delete from envelopes where account=? and folder=?", new String[]{account, folder});
    }

    /** The row of the folder's message, or -1 when none is held. */
    public long rowId(String folder, long msguid) {
        try (Cursor c = db().query("envelopes", new String[]{"_id"}, "account=? and folder=? and msguid=?",
                new String[]{account, folder, String.valueOf(msguid)}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The smallest uid that the folder's own paging (not a server search) holds, or Long.MAX_VALUE when none. */
    public long oldestUid(String folder) {
        // The fallback equals Long.MAX_VALUE. Search hits are left out, so a search result never
        // moves the paging point.
        return DatabaseUtils.longForQuery(db(), "select ifnull(min(msguid), 9223372036854775807) from envelopes where account=? and folder=?"
                + " and search_hit=0", new String[]{account, folder});
    }

    /** Adds the envelopes the store lacks; known ones keep their row and local state. */
    public void insert(String folder, Envelope[] envelopes) {
        // These envelopes count as the folder's own paging, not as search hits.
        insert(folder, envelopes, false);
    }

    /** The same; searchHits marks them as found by a server search, from which load more does not go on. */
    public void insert(String folder, Envelope[] envelopes, boolean searchHits) {
        // One transaction covers the whole batch, so a failure part way through leaves none of it
        // stored.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Envelope e : envelopes) {
                ContentValues v = new ContentValues();
                v.put("account", account);
                v.put("folder", folder);
                v.put("msguid", e.msguid);
                v.put("subject", e.subject);
                v.put("froms", gson.toJson(e.getFroms()));
                v.put("tos", gson.toJson(e.getTo()));
                v.put("ccs", gson.toJson(e.getCCs()));
                v.put("bccs", gson.toJson(e.getBCCs()));
                v.put("date", e.date);
                v.put("flags", e.flags);
                v.put("search_hit", searchHits);
                // CONFLICT_IGNORE on the unique (account, folder, msguid) key skips messages
                // already held, so their flags, state and search_hit stay as they are. New rows
                // take state 2 from the table default.
                db.insertWithOnConflict("envelopes", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies once, after the transaction has ended.
        changed();
    }

    /** Applies a quick sync answer and keeps the folder's new state. */
    public void apply(String folder, FolderDelta delta) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // When reset is set, the folder's rows are deleted before anything is added, so the
            // added envelopes rebuild the folder from scratch.
            if (delta.reset) {
                db.delete("envelopes", "account=? and folder=?", new String[]{account, folder});
            }
            // This inner insert runs as a nested transaction inside the outer one, so all of apply
            // commits or rolls back together.
            insert(folder, delta.added == null ? new Envelope[0] : delta.added);
            for (FolderDelta.FlagChange change : delta.getFlagChanges()) {
                ContentValues v = new ContentValues();
                // The server's full flag list replaces the stored bits instead of being merged
                // with them.
                v.put("flags", flags(change.flags));
                db.update("envelopes", v, "account=? and folder=? and msguid=?", new String[]{account, folder, String.valueOf(change.msguid)});
            }
            if (delta.expunged != null && delta.expunged.length > 0) {
                // Expunged uids are deleted after the adds and flag changes, so a message both
                // added and expunged in one answer does not stay.
                deleteByMsgUids(folder, delta.expunged);
            }
            ContentValues state = new ContentValues();
            state.put("account", account);
            state.put("folder", folder);
            state.put("highestmodseq", delta.highestmodseq);
            state.put("uidvalidity", delta.uidvalidity);
            // REPLACE on the (account, folder) key overwrites the previous state.
            db.insertWithOnConflict("folder_state", null, state, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed();
    }

    /** The flag bits of the server's flag names. */
    public static int flags(String[] names) {
        // Exactly one of the seen and unseen bits is always set. With the bits from the class
        // comment, [SEEN, FLAGGED] gives 2 | 4 = 6, and an empty list gives 1.
        List<String> set = Arrays.asList(names);
        return (set.contains("SEEN") ? Envelope.FLAG_SEEN : Envelope.FLAG_UNSEEN)
                | (set.contains("FLAGGED") ? Envelope.FLAG_IMPORTANT : 0)
                | (set.contains("ANSWERED") ? Envelope.FLAG_ANSWERED : 0)
                | (set.contains("FORWARDED") ? Envelope.FLAG_FORWARDED : 0);
    }

    /** The envelope at the cursor's row. */
    public Envelope envelope(Cursor c) {
        // Columns are read by name, so the cursor must carry every column read here. The null
        // projections in this class return all of them. Account name and type come from this
        // source, not from the row.
        Envelope e = new Envelope();
        e.rowid = c.getLong(c.getColumnIndexOrThrow("_id"));
        e.accountName = account;
        e.accountType = appConf.getAccountType();
        e.folder = c.getString(c.getColumnIndexOrThrow("folder"));
        e.msguid = c.getLong(c.getColumnIndexOrThrow("msguid"));
        e.subject = c.getString(c.getColumnIndexOrThrow("subject"));
        e.froms = gson.fromJson(c.getString(c.getColumnIndexOrThrow("froms")), EmailAddress[].class);
        e.to = gson.fromJson(c.getString(c.getColumnIndexOrThrow("tos")), EmailAddress[].class);
        e.ccs = gson.fromJson(c.getString(c.getColumnIndexOrThrow("ccs")), EmailAddress[].class);
        e.bccs = gson.fromJson(c.getString(c.getColumnIndexOrThrow("bccs")), EmailAddress[].class);
        e.date = c.getLong(c.getColumnIndexOrThrow("date"));
        e.flags = c.getInt(c.getColumnIndexOrThrow("flags"));
        return e;
    }

    public EnvelopeKey[] getEnvelopeKeys(long[] rowIds) {
        // Keys follow ORDER, like getEnvelopes, so their positions need not match those of rowIds.
        Envelope[] envelopes = getEnvelopes(rowIds);
        EnvelopeKey[] keys = new EnvelopeKey[envelopes.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new EnvelopeKey(envelopes[i].folder, envelopes[i].msguid);
        }
        return keys;
    }
}
