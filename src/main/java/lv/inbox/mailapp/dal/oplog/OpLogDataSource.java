/*
 * Keeps per-account operations in the shared oplog table, in insertion order by _id. The write
 * methods store one row per operation, or per folder for key arrays, with uids as comma-joined
 * text. replay later reads the account's rows oldest first, sends each one to the server with a
 * blocking call, and deletes a row only after its call has returned.
 */
package lv.inbox.mailapp.dal.oplog;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

import lv.inbox.mailapp.dal.MailDatabaseHelper;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.util.AppConf;

/**
 * The operations done locally and not yet sent to the server, in the order they were done. A
 * sync replays them; each leaves the log once the server has taken it.
 */
public class OpLogDataSource {
    private final Context context;
    private final Account account;

    public OpLogDataSource(Context context, Account account, AppConf appConf) {
        this.context = context.getApplicationContext();
        this.account = account;
    }

    private SQLiteDatabase db() {
        return MailDatabaseHelper.get(context).getWritableDatabase();
    }

    /**
     * Every call writes exactly one row, so it returns 1.
     */
    private int add(String op, String folder, String uids, String target) {
        ContentValues v = new ContentValues();
        v.put("account", account.name);
        v.put("op", op);
        v.put("folder", folder);
        v.put("uids", uids);
        v.put("target", target);
        db().insert("oplog", null, v);
        return 1;
    }

    /** One entry per folder of the keys. */
    private int addByFolder(String op, EnvelopeKey[] keys, String target) {
        // A LinkedHashMap keeps the folders in first-seen order. For example, keys (INBOX,5),
        // (Sent,7), (INBOX,9) give INBOX "5,9" and Sent "7", two entries, so the method returns 2.
        Map<String, StringBuilder> uids = new LinkedHashMap<>();
        for (EnvelopeKey key : keys) {
            StringBuilder list = uids.computeIfAbsent(key.folder, f -> new StringBuilder());
            list.append(list.length() == 0 ? "" : ",").append(key.msguid);
        }
        for (Map.Entry<String, StringBuilder> entry : uids.entrySet()) {
            add(op, entry.getKey(), entry.getValue().toString(), target);
        }
        return uids.size();
    }

    public int deleteMessage(EnvelopeKey[] keys) {
        return addByFolder("delete", keys, null);
    }

    /** Flag 2 (seen) or 1 (unseen, so the opposite) is SEEN, 4 FLAGGED, 8 ANSWERED, 16 FORWARDED. */
    public int flagMessage(EnvelopeKey[] keys, int flag, boolean set) {
        // Flags 1 and 2 both map to SEEN, and so does any other value not named.
        String name = flag == Envelope.FLAG_IMPORTANT ? "FLAGGED" : flag == Envelope.FLAG_ANSWERED ? "ANSWERED" : flag == Envelope.FLAG_FORWARDED ? "FORWARDED" : "SEEN";
        // Setting unseen means removing SEEN. For example, flag 1 with set true gives true !=
        // true, which is false, so the op is "unflag". Flag 2 with set true gives "flag".
        return addByFolder(set != (flag == Envelope.FLAG_UNSEEN) ? "flag" : "unflag", keys, name);
    }

    public int moveMessage(String fromFolder, String toFolder, long[] msguids) {
        StringBuilder uids = new StringBuilder();
        for (long uid : msguids) {
            uids.append(uids.length() == 0 ? "" : ",").append(uid);
        }
        // All uids go into one row against fromFolder, with the destination folder as the target.
        return add("move", fromFolder, uids.toString(), toFolder);
    }

    public int purgeAll(String folder) {
        return add("purge", folder, null, null);
    }

    /** Sends the entries in order; the first failure stops the replay and leaves it and the rest in the log. */
    public void replay(MailApiService api) {
        // Rows are ordered by _id, so operations reach the server in the order they were logged.
        try (Cursor c = db().query("oplog", new String[]{"_id", "op", "folder", "uids", "target"}, "account=?",
                new String[]{account.name}, null, null, "_id")) {
            while (c.moveToNext()) {
                String op = c.getString(1), folder = c.getString(2), uids = c.getString(3), target = c.getString(4);
                switch (op) {
                    case "delete":
                        // toBlocking waits for the call to finish. An error is thrown out of
                        // replay before the row is deleted.
                        api.delete(account.name, folder, uids).toBlocking().lastOrDefault(null);
                        break;
                    case "move":
                        api.move(account.name, folder, uids, target).toBlocking().lastOrDefault(null);
                        break;
                    case "purge":
                        api.purge(account.name, folder).toBlocking().lastOrDefault(null);
                        break;
                    default:
                        // Every op other than delete, move and purge is sent as a flag change,
                        // with the flag name from target. Only "flag" sets the flag.
                        api.flag(account.name, folder, uids, target, op.equals("flag")).toBlocking().lastOrDefault(null);
                }
                // The row is removed only after its call has returned, so an interrupted replay
                // sends it again next time.
                db().delete("oplog", "_id=?", new String[]{c.getString(0)});
            }
        }
    }
}
