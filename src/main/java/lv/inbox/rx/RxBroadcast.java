/*
 * Turns matching broadcasts into an RxJava 1 Observable of Intents. Each subscriber gets its own
 * receiver, registered on subscribe and unregistered on unsubscribe. The stream never completes or
 * errors by itself.
 */
package lv.inbox.rx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import rx.Observable;
import rx.subscriptions.Subscriptions;

/** The app's own broadcasts that match a filter, as a stream while subscribed. */
public class RxBroadcast {
    public static Observable<Intent> fromBroadcast(Context context, IntentFilter filter) {
        return Observable.create(subscriber -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    subscriber.onNext(intent);
                }
            };
            // From Android 13 a receiver registered at runtime for non-system broadcasts needs an
            // export flag, and this one is marked not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            // Without this, unsubscribing would leave the receiver registered with the context.
            subscriber.add(Subscriptions.create(() -> context.unregisterReceiver(receiver)));
        });
    }
}
