package lv.inbox.rx;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import rx.Observable;
import rx.functions.Func0;
import rx.subscriptions.Subscriptions;

/** A cursor that is queried again whenever the content at a Uri changes. */
public class RxObservableCursor {
    /** Emits the factory's cursor at once and after each change notified for the Uri (observed on the handler), until unsubscribed. */
    public static Observable<Cursor> fromCursorFactory(Context context, Uri uri, Handler handler, Func0<Cursor> factory) {
        return Observable.create(subscriber -> {
            ContentObserver observer = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(factory.call());
                    }
                }
            };
            context.getContentResolver().registerContentObserver(uri, true, observer);
            subscriber.add(Subscriptions.create(() -> context.getContentResolver().unregisterContentObserver(observer)));
            subscriber.onNext(factory.call());
        });
    }
}
