/*
 * Turns a pushed device-alert string into a stored record, a local list-refresh broadcast and,
 * when the user's settings allow, a system notification with optional sound, vibration and a
 * dialog over the lock screen. Work enters through enqueueWork; JobIntentService calls
 * onHandleWork, which passes the Intent to onHandleIntent. That method splits the "message" extra
 * into comma-separated fields, saves them through SQLdataHelper, then builds and posts the
 * notification. The type code picks the text, checkNeedNotification decides whether to post, and
 * parseNumberForNotifyId picks the ID. sendNotification runs the same steps on a raw string, and
 * both handlers set mNotificationManager before using it.
 */
package com.jalravia.icare.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalravia.activity.OverLockScreenDialogActivity;
import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.JavaCommon;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.icare.CoverPage;
import com.jalravia.icare.R;
import com.jalravia.sqlite.SQLdataHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FCMNotificationServiceO extends JobIntentService {

    /**
     * Tag for the Log.i line written for each incoming message.
     */
    private String TAG = "FCMNotificationServiceO";

    /**
     * Alert type codes compared with the second message field. The text switch and
     * checkNeedNotification both list them, so a new code must be added to both to be posted with
     * its own text.
     */
    static final String POWER_LOW = "1";
    static final String GEOFENCE_ALARM = "2";
    static final String POWER_SAVING_OFF = "3";
    static final String STOLEN = "4";
    static final String POWER_OFF="5";
    static final String POWER_ON="6";
    static final String POWER_SAVING_ON="7";
    static final String SOS_ALARM="8";
    static final String HELP_ALRM="9";

    /**
     * Set in each handling call, after the isWarn check, and only used after that point.
     */
    private NotificationManager mNotificationManager;

    /**
     * Unique job ID for this service.
     */
    static final int SERVICE_JOB_ID = 50;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Every enqueue for this class shares SERVICE_JOB_ID, so JobIntentService puts all of this
        // work in one queue.
        enqueueWork(context, FCMNotificationServiceO.class, SERVICE_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // JobIntentService calls this on its background thread, so the database write and the
        // notification building below stay off the main thread.
        onHandleIntent(intent);
    }

    /**
     * Expects an extra shaped like "{imei=123456789012345,2,x,80,3.9}". After the brace is removed
     * and the string is split, data[0] is "{imei=123456789012345", data[1] is "2", and fields past
     * the fifth are ignored.
     */
    private void onHandleIntent(Intent intent) {
        String message = intent.getStringExtra("message");
        // With no message extra, nothing is stored, broadcast or shown.
        if(message == null)
            return;
        Log.i(TAG, message);
        // The flattened map's closing brace is dropped, so it does not end the last field.
        String[] data = message.replace("}", "").split(",");
        // imei, type, data and two extra fields are read below
        if(data.length < 5) {
            Log.e("TagsendNotification", message);
            return;
        }
        // The first field must contain '='; the IMEI is the text after it. Without '=', this
        // throws.
        String imei = data[0].split("=")[1];
        String type = data[1];
        String iData = data[2];		//Specific data
        String bat=data[3];
        String volt=data[4];
        // Masking to 28 bits keeps the request code a non-negative int that changes each
        // millisecond. PendingIntents with equal Intents and the same request code are matched
        // and, with flags 0, keep their first extras. Distinct codes let each notification keep
        // its own IMEI extra.
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
        long createDate = System.currentTimeMillis();
        // Minute-precision local time text stored next to the millisecond createDate.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date();
        String strDate = formatter.format(date);
        // The record is saved before the isWarn check, so alerts are kept in the list even when
        // warnings are off.
        SQLdataHelper.getInstance().notification_record_add(createDate, imei, type, iData, strDate,bat,volt);
        Intent i = new Intent("RefreshNotificationList");
        // Sent after the insert so that a receiver reloading the list sees the new row.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        SettingAppPreferencesCommon settingPrefs = new SettingAppPreferencesCommon(getApplicationContext());
        boolean isWarn = settingPrefs.getIsWarn();
        boolean isRing = settingPrefs.getIsRing();
        boolean isVibrate = settingPrefs.getIsVibrate();
        boolean isContinusAlarm = settingPrefs.getIsContinusAlarm();
        // With warnings off, handling ends here: no notification, sound or dialog.
        if(!isWarn)
            return;

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launch = new Intent(this, CoverPage.class);
        // If CoverPage is already in the task, the activities above it are cleared rather than
        // another copy being stacked.
        launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(!JavaCommon.isNull(imei))
            launch.putExtra("bundleKeyForDefaultImei", imei);
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode,
                launch, 0);

        // Shared by a device and type, so a repeat alert updates the earlier notification instead
        // of adding one.
        int notifyId = parseNumberForNotifyId(imei, type);
        final String CHANNEL_ID ="iCare_channel";
        // Android O and later need a channel. Creating one whose ID already exists does not change
        // its importance, so these settings only take effect the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "iCare";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.push_icon)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.main_orange))
                .setLights(getResources().getColor(R.color.main_orange), 500, 5000);
        mBuilder.setContentIntent(contentIntent);
        DevicePreferencesCommon devicePrefs = new DevicePreferencesCommon(getApplicationContext());
        String nickName = devicePrefs.getNickName(imei);
        String title;
        // Each known code replaces message with localized text used as both title and body; SOS
        // and HELP share the same text. An unknown code keeps the raw message string and gets the
        // generic info title.
        switch(type) {
            case POWER_LOW:
                message = getString(R.string.pnrp_content_lowpower);
                title = getString(R.string.pnrp_content_lowpower);
                break;
            case GEOFENCE_ALARM:
                message = getString(R.string.pnrp_content_geofencealarm);
                title = getString(R.string.pnrp_content_geofencealarm);
                break;
            case POWER_SAVING_OFF:
                message = getString(R.string.pnrp_content_powersavingoff);
                title = getString(R.string.pnrp_content_powersavingoff);
                break;
            case STOLEN:
                message = getString(R.string.pnrp_content_stolen);
                title = getString(R.string.pnrp_content_stolen);
                break;
            case POWER_ON:
                message = getString(R.string.pnrp_content_poweron);
                title = getString(R.string.pnrp_content_poweron);
                break;
            case POWER_OFF:
                message = getString(R.string.pnrp_content_poweroff);
                title = getString(R.string.pnrp_content_poweroff);
                break;
            case POWER_SAVING_ON:
                message = getString(R.string.pnrp_content_powersavingon);
                title = getString(R.string.pnrp_content_powersavingon);
                break;
            case SOS_ALARM:
                message= getString(R.string.pnrp_content_sos);
                title = getString(R.string.pnrp_content_sos);
                break;
            case HELP_ALRM:
                message = getString(R.string.pnrp_content_sos);
                title = getString(R.string.pnrp_content_sos);
                break;
            default:
                title = getString(R.string.info);
                break;
        }
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message));
        mBuilder.setContentTitle(title);
        // The body puts the device nickname, a space, then the alert text.
        mBuilder.setContentText(nickName+" "+message);
        // The sound plays directly, before checkNeedNotification, so an unknown type can still
        // ring with no notification shown. Any exception, including a missing ringtone, is only
        // logged so posting continues.
        if(isRing){
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(isVibrate){
            // Android vibration patterns alternate off and on: wait 350 ms, vibrate 350, wait 350,
            // vibrate 350. On O and later the channel's vibration setting applies instead.
            mBuilder.setVibrate(new long[] {350, 350, 350, 350});
        }
        // Unknown types stop here; their record and broadcast have already happened.
        if(!checkNeedNotification(type))
            return;
        mNotificationManager.notify(notifyId, mBuilder.build());
        // The dialog gets the nickname as its title and the same text as the notification body.
        if(isContinusAlarm)
            showNotificationDialog(imei, nickName, message);
    }

    /**
     * True for each of the nine type constants, false for any other string.
     */
    private boolean checkNeedNotification(String type){
        switch(type){
            case POWER_LOW:
            case GEOFENCE_ALARM:
            case POWER_SAVING_OFF:
            case STOLEN:
            case POWER_ON:
            case POWER_OFF:
            case POWER_SAVING_ON:
            case SOS_ALARM:
            case HELP_ALRM:
                return true;
            default:
                return false;
        }
    }

    /**
     * The same pipeline as onHandleIntent, except for two steps: the IMEI is the whole first
     * field, and the body joins nickname and text with no space.
     */
    private void sendNotification(String message) {
        Log.i(TAG, message);
        // The flattened map's closing brace is dropped, so it does not end the last field.
        String[] data = message.replace("}", "").split(",");
        // imei, type, data and two extra fields are read below
        if(data.length < 5) {
            Log.e("TagsendNotification", message);
            return;
        }
        // The first field is taken whole with no '=' split, so any prefix before the IMEI stays in
        // the stored value and the ID input.
        String imei = data[0];
        String type = data[1];
        String iData = data[2];		//Specific data
        String bat=data[3];
        String volt=data[4];
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
        long createDate = System.currentTimeMillis();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date();
        String strDate = formatter.format(date);
        SQLdataHelper.getInstance().notification_record_add(createDate, imei, type, iData, strDate,bat,volt);
        Intent i = new Intent("RefreshNotificationList");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        SettingAppPreferencesCommon settingPrefs = new SettingAppPreferencesCommon(getApplicationContext());
        boolean isWarn = settingPrefs.getIsWarn();
        boolean isRing = settingPrefs.getIsRing();
        boolean isVibrate = settingPrefs.getIsVibrate();
        boolean isContinusAlarm = settingPrefs.getIsContinusAlarm();
        if(!isWarn)
            return;

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launch = new Intent(this, CoverPage.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(!JavaCommon.isNull(imei))
            launch.putExtra("bundleKeyForDefaultImei", imei);
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode,
                launch, 0);

        int notifyId = parseNumberForNotifyId(imei, type);
        final String CHANNEL_ID ="iCare_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "iCare";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.push_icon)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.main_orange))
                .setLights(getResources().getColor(R.color.main_orange), 500, 5000);
        mBuilder.setContentIntent(contentIntent);
        DevicePreferencesCommon devicePrefs = new DevicePreferencesCommon(getApplicationContext());
        String nickName = devicePrefs.getNickName(imei);
        String title;
        switch(type) {
            case POWER_LOW:
                message = getString(R.string.pnrp_content_lowpower);
                title = getString(R.string.pnrp_content_lowpower);
                break;
            case GEOFENCE_ALARM:
                message = getString(R.string.pnrp_content_geofencealarm);
                title = getString(R.string.pnrp_content_geofencealarm);
                break;
            case POWER_SAVING_OFF:
                message = getString(R.string.pnrp_content_powersavingoff);
                title = getString(R.string.pnrp_content_powersavingoff);
                break;
            case STOLEN:
                message = getString(R.string.pnrp_content_stolen);
                title = getString(R.string.pnrp_content_stolen);
                break;
            case POWER_ON:
                message = getString(R.string.pnrp_content_poweron);
                title = getString(R.string.pnrp_content_poweron);
                break;
            case POWER_OFF:
                message = getString(R.string.pnrp_content_poweroff);
                title = getString(R.string.pnrp_content_poweroff);
                break;
            case POWER_SAVING_ON:
                message = getString(R.string.pnrp_content_powersavingon);
                title = getString(R.string.pnrp_content_powersavingon);
                break;
            case SOS_ALARM:
                message= getString(R.string.pnrp_content_sos);
                title = getString(R.string.pnrp_content_sos);
                break;
            case HELP_ALRM:
                message = getString(R.string.pnrp_content_sos);
                title = getString(R.string.pnrp_content_sos);
                break;
            default:
                title = getString(R.string.info);
                break;
        }
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message));
        mBuilder.setContentTitle(title);
        // No separator here, so "Dad" and "Low power" become "DadLow power".
        mBuilder.setContentText(nickName+message);
        if(isRing){
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(isVibrate){
            mBuilder.setVibrate(new long[] {350, 350, 350, 350});
        }
        if(!checkNeedNotification(type))
            return;
        mNotificationManager.notify(notifyId, mBuilder.build());
        if(isContinusAlarm)
            showNotificationDialog(imei, nickName, message);
    }

    /**
     * Takes imei+type from its 11th character on, so "123456789012345" and "2" give 123452, and a
     * later alert for the same device and type replaces the earlier one. Short, non-numeric or
     * overflowing input falls back to the elapsed milliseconds cast to int, which usually differs
     * per call, so such notifications do not replace each other.
     */
    private int parseNumberForNotifyId(String imei, String type){
        int resultNumber = 0;
        try{
            resultNumber = Integer.parseInt((imei+type).substring(10));
        }catch(Exception e){
            e.printStackTrace();
            // The int cast keeps the low 32 bits of the uptime, so this ID can be negative.
            resultNumber = (int) SystemClock.elapsedRealtime();
        }
        return resultNumber;
    }

    /**
     * Hands the IMEI, nickname and text to OverLockScreenDialogActivity as Bundle extras under
     * these three keys.
     */
    private void showNotificationDialog(String imei, String title, String msg){
        Bundle bundle = new Bundle();
        bundle.putString("bundleKeyForImei", imei);
        bundle.putString("bundleKeyForTitle", title);
        bundle.putString("bundleKeyForMsg", msg);
        Intent i = new Intent(FCMNotificationServiceO.this, OverLockScreenDialogActivity.class);
        i.putExtras(bundle);
        // NEW_TASK is required because a Service, not an Activity, starts the activity. SINGLE_TOP
        // delivers the intent to an instance already on top instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }
}
