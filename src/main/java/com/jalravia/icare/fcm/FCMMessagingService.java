/*
 * Stores the Firebase Cloud Messaging registration token in the "FCM" preferences and passes each
 * incoming data message on as text for parsing and display. The token is written only when it
 * differs from the one already stored.
 */
package com.jalravia.icare.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        Log.d("fcm_token", "Token");

        SharedPreferences fcmSharedPreferences = getSharedPreferences("FCM", Context.MODE_PRIVATE);
        String oldFCMToken = fcmSharedPreferences.getString("fcm_token", "");

        // A new or changed token is saved, and resendAllDeviceRegId is set to true. An unchanged
        // token leaves both keys as they are.
        if (oldFCMToken == null || oldFCMToken.isEmpty() || !oldFCMToken.equals(token)) {
            fcmSharedPreferences.edit().putString("fcm_token", token).apply();
            fcmSharedPreferences.edit().putBoolean("resendAllDeviceRegId", true).apply();
        }

        // Logs only whether a token is stored, never the token itself.
        Log.d("fcm_token", "Token stored:" + !fcmSharedPreferences.getString("fcm_token", "").isEmpty());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // getData() is a Map, so the text takes Map.toString() form, "{key=value}", which
        // FCMNotificationService splits apart.
        String message = remoteMessage.getData().toString();
        Log.d("FCM", "onMessageReceived:" + remoteMessage.getFrom());
        Log.d("FCM", "onMessageReceived:" + message);

        Intent startService = new Intent();
        startService.putExtra("message", message);

        // From Android O on, the intent goes to FCMNotificationServiceO.enqueueWork; older
        // versions start the IntentService directly. Both paths carry the same "message" extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FCMNotificationServiceO.enqueueWork(getApplicationContext(), startService);
        } else {
            Intent intent = new Intent(getApplicationContext(), FCMNotificationService.class);
            intent.putExtra("message", message);
            getApplicationContext().startService(intent);
        }
    }
}
