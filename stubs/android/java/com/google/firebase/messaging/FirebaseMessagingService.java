// Stand-in for Firebase Messaging (no usable version is served): the service base class. A caller
// playing the push service delivers a message with onMessageReceived(new RemoteMessage(data)).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
