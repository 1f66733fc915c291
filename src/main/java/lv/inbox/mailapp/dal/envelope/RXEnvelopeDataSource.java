/*
 * Each method wraps one EnvelopeDataSource call in Observable.fromCallable. The database work
 * therefore waits until subscription and runs on whatever scheduler the caller subscribes on, once
 * per subscription. Errors from the store arrive as onError, not as thrown exceptions.
 */
package lv.inbox.mailapp.dal.envelope;

import android.database.Cursor;

import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import rx.Observable;

/** EnvelopeDataSource as observables: each call runs when subscribed and emits its one result. */
public class RXEnvelopeDataSource {
    public interface Factory {
        RXEnvelopeDataSource create(String accountName);
    }

    private final EnvelopeDataSource source;

    public RXEnvelopeDataSource(EnvelopeDataSource source) {
        this.source = source;
    }

    /**
     * The uids follow the store's date order, not the order of rowIds. Missing rows are left out.
     */
    public Observable<long[]> getMsgUidsByRowIds(long[] rowIds) {
        return Observable.fromCallable(() -> {
            Envelope[] envelopes = source.getEnvelopes(rowIds);
            long[] uids = new long[envelopes.length];
            for (int i = 0; i < uids.length; i++) {
                uids[i] = envelopes[i].msguid;
            }
            return uids;
        });
    }

    public Observable<EnvelopeKey[]> getEnvelopeKeysByRowIds(long[] rowIds) {
        return Observable.fromCallable(() -> source.getEnvelopeKeys(rowIds));
    }

    public Observable<Envelope> getEnvelopeByRowId(long rowId) {
        // Emits the single envelope, or completes without emitting when the row is missing or
        // belongs to another account.
        return getEnvelopesByRowIds(new long[]{rowId}).flatMap(Observable::from);
    }

    public Observable<Envelope[]> getEnvelopesByRowIds(long[] rowIds) {
        return Observable.fromCallable(() -> source.getEnvelopes(rowIds));
    }

    /**
     * Emits the number of rows deleted. The list Uri is notified whether or not any row matched.
     */
    public Observable<Integer> deleteByRowids(long[] rowIds) {
        return Observable.fromCallable(() -> source.deleteByRowIds(rowIds));
    }

    public Observable<Integer> deleteByMsgUids(String folder, long[] msguids) {
        return Observable.fromCallable(() -> source.deleteByMsgUids(folder, msguids));
    }

    public Observable<Integer> addFlag(long[] rowIds, int flag) {
        return Observable.fromCallable(() -> source.addFlag(rowIds, flag));
    }

    public Observable<Integer> removeFlag(long[] rowIds, int flag) {
        return Observable.fromCallable(() -> source.removeFlag(rowIds, flag));
    }

    public Observable<Integer> setEnvelopeState(long[] rowIds, int state) {
        return Observable.fromCallable(() -> source.setState(rowIds, state));
    }

    /**
     * The same as the array form, for one row.
     */
    public Observable<Integer> setEnvelopeState(long rowId, int state) {
        return setEnvelopeState(new long[]{rowId}, state);
    }

    public Observable<long[]> idsForState(String folder, int state) {
        return Observable.fromCallable(() -> source.idsForState(folder, state));
    }

    /** The envelope at the cursor's row (no observable: it reads the cursor in place). */
    public Envelope envelope(Cursor cursor) {
        // Runs at once on the caller's thread, at the cursor's current row.
        return source.envelope(cursor);
    }
}
