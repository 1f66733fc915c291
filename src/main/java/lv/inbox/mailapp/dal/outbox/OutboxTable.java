/*
 * Defines the outbox table schema: the column name constants shared with OutboxItem, the CREATE
 * statement and a projection of every column. OutboxDatabaseHelper calls onCreate on the first
 * open and onUpgrade on any version change. The upgrade path discards all rows by dropping and
 * recreating the table.
 */
package lv.inbox.mailapp.dal.outbox;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class OutboxTable {

    public static final String TABLE_NAME = "outbox";
    /**
     * The name _id lets Android cursor adapters use this column as the row identifier.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_PAYLOAD = "payload";
    public static final String COLUMN_ENV_SUBJECT = "subject";
    public static final String COLUMN_ENV_TO = "eto";
    public static final String COLUMN_FROM_EMAIL = "from_email";
    public static final String COLUMN_DATETIME = "last_try_datetime";
    public static final String COLUMN_TRIES_COUNT = "tries_count";
    public static final String COLUMN_STATUS = "status"; //possible: STATUS_QUEUED (1), STATUS_PROCESSING(2), STATUS_FAILED(3)
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_LAST_ERROR = "last_error"; // last error received from processing
    public static final String COLUMN_SEND_ON = "send_on"; // send the message on the specified date
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_MSGUID = "msguid";
    public static final String COLUMN_ATTACHMENT_DATA_NETWORK = "attach_data_network";
    public static final String COLUMN_HAS_ATTACHMENT = "attachment"; //if there are any attachments

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            + "("
            + COLUMN_ID + " integer primary key,"
            + COLUMN_ACCOUNT + " text not null,"
            + COLUMN_ACTION + " int not null,"
            + COLUMN_PAYLOAD + " text not null,"
            + COLUMN_ENV_SUBJECT + " text not null,"
            + COLUMN_ENV_TO + " text not null,"
            + COLUMN_DATETIME + " DATETIME not null,"
            + COLUMN_TRIES_COUNT + " int not null,"
            + COLUMN_STATUS + " int not null,"
            + COLUMN_LAST_ERROR + " text,"
            + COLUMN_SEND_ON + " DATETIME not null,"
            + COLUMN_FOLDER + " text,"
            + COLUMN_MSGUID + " int,"
            + COLUMN_ATTACHMENT_DATA_NETWORK + " int,"
            + COLUMN_HAS_ATTACHMENT + " BOOLEAN,"
            + COLUMN_FROM_EMAIL + " text"
            + ");";

    /**
     * Lists all sixteen columns of the CREATE statement in a fixed order, for use as a query
     * projection; a column added to the schema must also be added here for queries using this
     * array to return it.
     */
    public static final String[] ALL_COLUMNS = {
            COLUMN_ID, COLUMN_ACTION, COLUMN_ACCOUNT, COLUMN_PAYLOAD, COLUMN_ENV_SUBJECT, COLUMN_ENV_TO, COLUMN_DATETIME,
            COLUMN_TRIES_COUNT, COLUMN_STATUS, COLUMN_LAST_ERROR, COLUMN_SEND_ON, COLUMN_FOLDER, COLUMN_MSGUID, COLUMN_ATTACHMENT_DATA_NETWORK,
            COLUMN_HAS_ATTACHMENT, COLUMN_FROM_EMAIL
    };

    /**
     * The statement has no IF NOT EXISTS, so running it while the table exists throws; it works
     * only on a fresh database or after the drop in onUpgrade.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(OutboxTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // The drop ignores oldVersion, so queued, processing and failed outbox entries are all
        // lost; the recreate then restores the current schema.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
