// Stand-in for Firebase's FirebaseMessagingService (Firebase cannot run here): a plain service;
// whoever delivers a push calls onMessageReceived / onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}
    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
