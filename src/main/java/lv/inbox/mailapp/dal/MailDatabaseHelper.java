package lv.inbox.mailapp.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local mail store of all accounts: envelopes, each folder's sync state, the folder list and
 * the log of operations still to be sent to the server. One instance serves the process.
 */
public class MailDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "mail.db";
    /** Raising this number runs onUpgrade, which drops every table: the next sync fills them again. */
    public static final int DATABASE_VERSION = 2;

    private static MailDatabaseHelper instance;

    private final Context context;

    /** The instance of the application's context (a new application gets a new one). */
    public static synchronized MailDatabaseHelper get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new MailDatabaseHelper(app);
        }
        return instance;
    }

    private MailDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table envelopes (_id integer primary key, account text not null, folder text not null,"
                + " msguid integer not null, subject text, froms text, tos text, ccs text, bccs text, date integer,"
                + " flags integer not null default 0, state integer not null default 2, search_hit integer not null default 0,"
                + " unique (account, folder, msguid))");
        db.execSQL("create table folder_state (account text not null, folder text not null, highestmodseq integer,"
                + " uidvalidity integer, primary key (account, folder))");
        db.execSQL("create table folders (account text not null, fullname text not null, name text, unseen integer,"
                + " total integer, default_folder integer, position integer, primary key (account, fullname))");
        db.execSQL("create table oplog (_id integer primary key, account text not null, op text not null,"
                + " folder text, uids text, target text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{"envelopes", "folder_state", "folders", "oplog"}) {
            db.execSQL("drop table if exists " + table);
        }
        onCreate(db);
    }
}
