// Stand-in for Firebase Messaging's service base class: no push service can be reached here, so the
// test or the start delivers a push by calling onMessageReceived as the SDK's host would (on a
// background thread).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
