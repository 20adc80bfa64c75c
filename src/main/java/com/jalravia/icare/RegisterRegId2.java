/*
 * Sends the app's Firebase push token to the server on a background thread and, after a token
 * change, links every stored tracker to the new token again. start stores the context and calls
 * sendToServer, which reads the saved token from the FCM preferences and either uses it at once or
 * first asks FirebaseMessaging for one. sendRegClient then saves the token with the app version in
 * the RegisterRegId preferences, registers this client by its local device id, records success and
 * calls resendAllDeviceRegId. regid is shared between these threads and the token callback, each
 * step reading the value the previous one wrote.
 */
package com.jalravia.icare;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.JavaCommon;
import com.jalravia.common.StaticValues;
import com.jalravia.network_common.ReadHtmlString;
import com.jalravia.sqlite.SQLdataHelper;

public class RegisterRegId2 {

    final String TAG = "RegisterRegId2";

    /**
     * Static, so switching it to the beta name in sendToServer holds for every instance for the
     * rest of the process.
     */
    private static String APP_NAME = "icare";
    private static final String APP_BETA = APP_NAME + "-beta";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Set only by start; sendToServer and everything it reaches read it, so start must run first.
     */
    private Context context;

    private String regid;

    /**
     * Starts null, so null is the default when the FCM preferences hold no fcm_token.
     */
    private String mAPP_PUSH_TOKEN;

    //google project id
    private String SENDER_ID="YOUR_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public RegisterRegId2() {
    }

    public void start(Context context) {
        this.context=context;

        sendToServer();
    }

    public void sendToServer(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                SharedPreferences sharedPref = context.getSharedPreferences("FCM",
                        Context.MODE_PRIVATE);
                mAPP_PUSH_TOKEN=sharedPref.getString("fcm_token",mAPP_PUSH_TOKEN);

                regid = mAPP_PUSH_TOKEN;

                // A debuggable build, or an app label containing the alpha app name, switches
                // APP_NAME to APP_BETA; for example, icare becomes icare-beta.
                if (isApkInDebug(context) || getApplicationName().contains(context.getString(R.string.app_name_alpha))) {
                    APP_NAME = APP_BETA;
                }

                try {
                    regid = mAPP_PUSH_TOKEN;

                    // Without a stored token one is requested from FirebaseMessaging. Registration
                    // then continues only from the completion callback, and a failed or empty
                    // result ends the attempt without sending anything.
                    if (JavaCommon.isNull(regid)){

                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                    @Override
                                    public void onComplete(Task<String> task) {
                                        if (!task.isSuccessful()) {
                                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                            return;
                                        }else {
                                            String newToken = task.getResult();
                                            if (newToken != null && !newToken.isEmpty()) {
                                                SharedPreferences sharedPref = context.getSharedPreferences("FCM",
                                                        Context.MODE_PRIVATE);
                                                // regid still holds the stored value here, so a new
                                                // token that differs from it, or a missing stored
                                                // value, counts as a change.
                                                boolean needResend = regid == null
                                                        || regid.isEmpty()
                                                        || !regid.equals(newToken);

                                                if (needResend) {
                                                    Log.d(TAG, "needResend : true");

                                                    // These two edits are applied asynchronously. regid
                                                    // is updated before sendRegClient so that its thread
                                                    // sends the new token.
                                                    sharedPref.edit().putString("fcm_token", newToken).apply();
                                                    sharedPref.edit().putBoolean("resendAllDeviceRegId", true).apply();

                                                    regid = newToken;
                                                    sendRegClient();
                                                }
                                            }
                                        }
                                    }
                                });

                    }else {
                        Log.d(TAG, "regid not empty");
                        // With a stored token, registration runs every time without asking
                        // Firebase for a newer one.
                        sendRegClient();
                    }

                } catch (Exception ex) {
                }
            }
        }).start();
    }

    private void sendRegClient(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                // sendRegClient can be called from the Firebase completion callback, so the disk
                // write and the blocking requests get their own thread.
                storeRegistrationId(regid);

                String cid = new GetLocalDeviceId(context).start();

                StringBuilder url = new StringBuilder();

                url.append(
                        "https://api.service.example/Gateway.aspx"
                );
                // The request carries only the mode and the local device id; the token itself is
                // not part of this URL.
                url.append("?MODE=" + "REGCLIENT");
                url.append("&CID=" + cid);
                Log.i("RegisterRegId2",url.toString());
                String resultfromserver = new ReadHtmlString().getHtmlString(url.toString());
                Log.i("RegisterRegId2",resultfromserver);
                // Only a response containing DONE sets isSuccessUpdateTrackerSql. Any other
                // response leaves the earlier value, and the tracker resend runs either way.
                if (resultfromserver.contains("DONE")) {
                    setRegIdIsUpdate(true);
                }
                resendAllDeviceRegId();
            }
        }).start();
    }

    /**
     * After a token change every stored tracker is linked to the new token again; the flag is
     * lowered only when every tracker's link succeeded, so a failed one is sent at the next start.
     */
    private void resendAllDeviceRegId(){
        SharedPreferences sharedPref = context.getSharedPreferences("FCM", Context.MODE_PRIVATE);
        if (!sharedPref.getBoolean(StaticValues.SharedPreferencesValues.RegisterRegIdValuse.NEED_RESEND_ALL_DEVICE_REG_ID, false)) {
            return;
        }
        // With no stored trackers the loop does not run, allSent stays true and the flag is
        // cleared.
        boolean allSent = true;
        Cursor cursor = SQLdataHelper.getInstance().imei_findAllDevice();
        while (cursor.moveToNext()) {
            String url = StaticValues.ManageRegIdOnTracker.updateRegId + "&IMEI=" + cursor.getString(cursor.getColumnIndex("IMEI"))
                    + "&Token=" + regid + "&PushServer=fcm";
            // &= evaluates its right side every time, so each tracker is still sent after an
            // earlier failure. Any reply without "success" makes allSent false.
            allSent &= new ReadHtmlString().getHtmlString(url).contains("success");
        }
        cursor.close();
        if (allSent) {
            sharedPref.edit().putBoolean(StaticValues.SharedPreferencesValues.RegisterRegIdValuse.NEED_RESEND_ALL_DEVICE_REG_ID, false).apply();
        }
    }

    /**
     * store the Registration Id
     * @param regid
     */
    public void storeRegistrationId(String regid){
        // Saves the token with the current versionCode, using commit so the write is finished
        // before the registration request that follows.
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(BaseApplication.getContext());
        Log.i("RegisterRegId2","Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    public String getStoreRegistrationId(){

        final SharedPreferences prefs = getGCMPreferences();
        // Returns an empty string when no token has been saved.
        String registrationId = prefs.getString("registration_id", "");

        return registrationId;
    }

    /**
     * A NameNotFoundException for the app's own package is rethrown as a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public SharedPreferences getGCMPreferences() {
        return BaseApplication.getContext().getSharedPreferences("RegisterRegId",
                Context.MODE_PRIVATE);
    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set; any exception while reading the flags gives false.
     */
    private boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Reads this package's label from the PackageManager; within this class it is used only for
     * the alpha-name test in sendToServer.
     */
    public String getApplicationName() {
        ApplicationInfo ai = null;
        PackageManager pm = null;
        try {
            pm = context.getApplicationContext().getPackageManager();
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }

        String applicationName =(String) pm.getApplicationLabel(ai);
        return applicationName;
    }


    /**
     * commit blocks the calling background thread until the flag is stored.
     */
    private void setRegIdIsUpdate(boolean isUpdate){
        getGCMPreferences().edit().putBoolean("isSuccessUpdateTrackerSql", isUpdate).commit();
    }

}
