/*
 * Defers each OpLogDataSource write into Observable.fromCallable, so the log row is written only
 * on subscription, and once per subscription.
 */
package lv.inbox.mailapp.dal.oplog;

import android.accounts.Account;

import lv.inbox.mailapp.rest.model.EnvelopeKey;
import rx.Observable;

/** OpLogDataSource as observables; each emits the number of entries written. */
public class RXOpLogDataSource {
    public interface Factory {
        RXOpLogDataSource create(Account account);
    }

    private final OpLogDataSource source;

    public RXOpLogDataSource(OpLogDataSource source) {
        this.source = source;
    }

    public Observable<Integer> deleteMessage(EnvelopeKey[] keys) {
        return Observable.fromCallable(() -> source.deleteMessage(keys));
    }

    /**
     * Emits the number of folder entries written, not the number of messages.
     */
    public Observable<Integer> flagMessage(EnvelopeKey[] keys, int flag, boolean set) {
        return Observable.fromCallable(() -> source.flagMessage(keys, flag, set));
    }

    public Observable<Integer> moveMessage(String fromFolder, String toFolder, long[] msguids) {
        // Always emits 1, because a move is logged as a single entry.
        return Observable.fromCallable(() -> source.moveMessage(fromFolder, toFolder, msguids));
    }

    public Observable<Integer> purgeAll(String folder) {
        return Observable.fromCallable(() -> source.purgeAll(folder));
    }
}
