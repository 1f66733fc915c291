/*
 * Opens the outbox SQLite database at version 4 and delegates table creation and upgrades to
 * OutboxTable, so any version change rebuilds the outbox table.
 */
package lv.inbox.mailapp.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lv.inbox.mailapp.dal.outbox.OutboxTable;

public class OutboxDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "outbox.db";
    /**
     * Raising this number makes Android call onUpgrade on the next open, which wipes every stored
     * outbox row.
     */
    public static final int DATABASE_VERSION = 4;

    public OutboxDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        OutboxTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        OutboxTable.onUpgrade(db, oldVersion, newVersion);
    }
}
