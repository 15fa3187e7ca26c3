// Stand-in for Firebase Messaging's FirebaseMessagingService (not served): a Service whose
// onMessageReceived / onNewToken the device stand-in calls when it delivers queued pushes.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}
    public void onNewToken(String token) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
