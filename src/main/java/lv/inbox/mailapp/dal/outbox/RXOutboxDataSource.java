/*
 * Gives the account's outbox rows, ordered by id, as an Observable of a raw Cursor.
 */
package lv.inbox.mailapp.dal.outbox;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;

import lv.inbox.mailapp.dal.OutboxDatabaseHelper;
import rx.Observable;

/** The outbox table as observables. */
public class RXOutboxDataSource {
    private final OutboxDatabaseHelper helper;

    public RXOutboxDataSource(Context context) {
        // Makes its own helper, not the one OutboxDataSource shares.
        helper = new OutboxDatabaseHelper(context);
    }

    /** Every outbox item of the account, oldest first. */
    public Observable<Cursor> getCursorAllBy(Account account) {
        // The query runs only on subscription, and the subscriber owns the cursor and must close
        // it.
        return Observable.fromCallable(() -> helper.getReadableDatabase().query(OutboxTable.TABLE_NAME, OutboxTable.ALL_COLUMNS,
                OutboxTable.COLUMN_ACCOUNT + "=?", new String[]{account.name}, null, null, OutboxTable.COLUMN_ID));
    }
}
