/*
 * Turns one flattened FCM data text into a stored alert and, if the user allows it, a system
 * notification. sendNotification splits the text into positional fields and writes a record
 * through SQLdataHelper. It then broadcasts RefreshNotificationList locally and reads the user's
 * warn, ring, vibrate and continuous-alarm settings. When warnings are on, it builds a
 * notification whose title and body come from the alert type. Only known types are posted, and
 * these can also open a dialog over the lock screen. As an IntentService, onHandleIntent runs on a
 * worker thread, one intent at a time.
 */
package com.jalravia.icare.fcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalravia.activity.OverLockScreenDialogActivity;
import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.JavaCommon;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.icare.CoverPage;
import com.jalravia.icare.R;
import com.jalravia.sqlite.SQLdataHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FCMNotificationService extends IntentService
{
    private String TAG = "FCMNotificationService";

    /**
     * Alert type codes, compared as strings against the second field of the message.
     */
    static final String POWER_LOW = "1";
    static final String GEOFENCE_ALARM = "2";
    static final String STOLEN = "4";
    static final String POWER_SAVING_ON = "7";
    static final String POWER_SAVING_OFF = "3";
    static final String POWER_ON = "6";
    static final String POWER_OFF = "5";
    static final String SOS_ALARM = "8";
    static final String HELP_ALRM = "9";

    public FCMNotificationService()
    {
        super("FCMNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The "message" extra is the flattened map text put there by FCMMessagingService.
        String message = intent.getStringExtra("message");
        sendNotification(message);
    }

    /**
     * Returns true only for the nine type constants. Any other type still gets stored and gets a
     * notification built, but nothing is posted.
     */
    private boolean checkNeedNotification(String notifyType)
    {
        boolean result = false;

        switch (notifyType)
        {
            case POWER_LOW:
            case GEOFENCE_ALARM:
            case STOLEN:
            case POWER_SAVING_ON:
            case POWER_SAVING_OFF:
            case POWER_ON:
            case POWER_OFF:
            case SOS_ALARM:
            case HELP_ALRM:
                result = true;
            break;
        }

        return result;
    }

    /**
     * Assigned on each message that passes the warn check.
     */
    private NotificationManager mNotificationManager;
    private void sendNotification(String msg)
    {
        // Starts as the whole raw text. Every known type replaces it with a string resource; only
        // the default branch keeps it.
        String notifyMessage = msg;
        Log.i(TAG, msg);

        // Fields are positional, so a comma inside any field shifts every later field. The
        // flattened map's closing brace is dropped, so it does not end the last field.
        String[] fields = msg.replace("}", "").split(",");

        // imei, type, message, battery and voltage are read below
        if(fields.length < 5){

            // Text with fewer than five fields is logged and dropped, so nothing is stored or
            // shown.
            Log.e("Tag", msg);

            return;
        }
        // Takes the text between the first and second "=" of the first field, so a first field
        // without "=" throws here.
        String imei       = fields[0].split("=")[1];
        String notifyType = fields[1];
        String message    = fields[2];
        String bat        = fields[3];
        String volt       = fields[4];

        // The mask keeps the low 28 bits, so the request code is never negative. For example, any
        // millisecond value gives a result from 0 to 268435455.
        int notifyRequestCode = (int)(System.currentTimeMillis() & 0xfffffffL);
        long reportId = System.currentTimeMillis();
        // Minute precision in the device's default time zone.
        String notifyTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

        // The record is written before the warn setting is checked, so history is kept even when
        // notifications are off.
        SQLdataHelper.getInstance().notification_record_add(reportId, imei, notifyType, message, notifyTime, bat, volt);

        Intent intent = new Intent("RefreshNotificationList");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Settings are read fresh for every message, so changes apply to the next alert.
        SettingAppPreferencesCommon settingAppPreferencesCommon = new SettingAppPreferencesCommon(this.getApplicationContext());
        boolean isWarn = settingAppPreferencesCommon.getIsWarn();
        boolean isRing = settingAppPreferencesCommon.getIsRing();
        boolean isVibrate = settingAppPreferencesCommon.getIsVibrate();
        boolean isContinusAlarm = settingAppPreferencesCommon.getIsContinusAlarm();

        if(isWarn) {

            mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

            //Start CoverPage
            Intent outerIntent = new Intent(this, CoverPage.class);
            // If CoverPage is already in the task, the activities above it are cleared and the
            // intent is delivered to it.
            outerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (!JavaCommon.isNull(imei)) {
                outerIntent.putExtra("bundleKeyForDefaultImei", imei);
            }

            // PendingIntents that differ only in extras count as the same one. The per-alert
            // request code keeps each notification's imei extra separate.
            PendingIntent pi = PendingIntent.getActivity(this, notifyRequestCode, outerIntent, 0);
            // LED blinks orange, 500 ms on and 5000 ms off.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.push_icon)
                    .setAutoCancel(true)
                    .setLights(this.getResources().getColor(R.color.main_orange), 500, 5000)
                    .setColor(this.getResources().getColor(R.color.main_orange)); //>=5.0
            mBuilder.setContentIntent(pi);

            String alertNickName = new DevicePreferencesCommon(this.getApplicationContext()).getNickName(imei);

            String notifyTitle;

            // Known types use one string resource for both title and body; HELP_ALRM reuses the
            // SOS text.
            switch (notifyType) {
                case POWER_LOW:
                    notifyTitle = getString(R.string.pnrp_content_lowpower);
                    notifyMessage = getString(R.string.pnrp_content_lowpower);
                    break;

                case POWER_SAVING_OFF:
                    notifyTitle = getString(R.string.pnrp_content_powersavingoff);
                    notifyMessage = getString(R.string.pnrp_content_powersavingoff);
                    break;

                case STOLEN:
                    notifyTitle = getString(R.string.pnrp_content_stolen);
                    notifyMessage = getString(R.string.pnrp_content_stolen);
                    break;
                case POWER_OFF:
                    notifyTitle = getString(R.string.pnrp_content_poweroff);
                    notifyMessage = getString(R.string.pnrp_content_poweroff);
                    break;
                case POWER_ON:
                    notifyTitle = getString(R.string.pnrp_content_poweron);
                    notifyMessage = getString(R.string.pnrp_content_poweron);
                    break;

                case POWER_SAVING_ON:
                    notifyTitle = getString(R.string.pnrp_content_powersavingon);
                    notifyMessage = getString(R.string.pnrp_content_powersavingon);
                    break;

                case GEOFENCE_ALARM:
                    notifyTitle = getString(R.string.pnrp_content_geofencealarm);
                    notifyMessage = getString(R.string.pnrp_content_geofencealarm);
                    break;

                case SOS_ALARM:
                    notifyTitle = getString(R.string.pnrp_content_sos);
                    notifyMessage = getString(R.string.pnrp_content_sos);
                    break;

                case HELP_ALRM:
                    notifyTitle = getString(R.string.pnrp_content_sos);
                    notifyMessage = getString(R.string.pnrp_content_sos);
                    break;

                default:

                    notifyTitle = getString(R.string.info);

                    break;
            }

            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notifyMessage));

            mBuilder.setContentTitle(notifyTitle);

            // The nickname comes directly before the message, with no separator.
            mBuilder.setContentText(alertNickName + notifyMessage);

            //Set FCM Sound
            if(isRing)
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            //Set FCM Vibrate
            if(isVibrate)
                mBuilder.setVibrate(new long[]{350,350,350,350}); //(off, on, off, on)

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.push_icon);
            }

            //notify
            int notificationId = parseNumberForNotifyId(imei, notifyType);

            if (checkNeedNotification(notifyType)) {
                mNotificationManager.notify(notificationId, mBuilder.build());

                //showNotificationDialog
                if (isContinusAlarm) {
                    // The lock-screen dialog opens only for alerts that were posted, and only when
                    // continuous alarm is on.
                    showNotificationDialog(imei, alertNickName, notifyMessage);
                }
            }
        }
    }

    /**
     * Joins imei and type, drops the first 10 characters and parses the rest. For example,
     * "123456789012345" + "8" gives "123458", which becomes 123458.
     */
    private int parseNumberForNotifyId(String imei, String notifyType){
        int result = 0;

        try{
            result = Integer.parseInt((imei + notifyType).substring(10));
        }
        catch (Exception e){
            e.printStackTrace();
            // Text shorter than 10 characters, a non-numeric part or an int overflow falls back
            // here. elapsedRealtime() is cast to int, which gives an id that is unlikely to match
            // earlier ones.
            result = (int) SystemClock.elapsedRealtime();
        }

        return result;
    }

    /**
     * Passes the imei, nickname and message text to OverLockScreenDialogActivity under its bundle
     * keys.
     */
    private void showNotificationDialog(String imei, String title, String message)
    {
        Bundle b = new Bundle();
        b.putString("bundleKeyForImei", imei);
        b.putString("bundleKeyForTitle", title);
        b.putString("bundleKeyForMsg", message);

        Intent intent = new Intent(this, OverLockScreenDialogActivity.class);
        intent.putExtras(b);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //to create and start new task
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //reuse the dialog if it is already on top
        this.startActivity(intent);
    }
}
