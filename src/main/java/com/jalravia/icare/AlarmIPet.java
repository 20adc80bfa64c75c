/*
 * Schedules and cancels a repeating broadcast to AlarmReceiver through the system AlarmManager;
 * start sets up the schedule and stop cancels it.
 */
package com.jalravia.icare;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmIPet {
    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;

    public AlarmIPet() {

    }

    public void start(Context context)
    {
        alarmMgr = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                0);
        // With ELAPSED_REALTIME_WAKEUP the first trigger is an absolute time since boot, so 900000
        // ms means 15 minutes after boot, and an alarm started later fires soon; it then repeats
        // about every 15 minutes, waking the device.
        alarmMgr.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                60 * 15 * 1000L,
                60 * 15 * 1000L, alarmIntent);
        Log.i("Tag","StartAlarm");
    }

    public void stop(Context context)
    {
        alarmMgr = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // The intent and request code 0 match those used in start, so cancel finds the same
        // PendingIntent.
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
                0);
        alarmMgr.cancel(pIntent);
        Log.i("Tag","StopAlarm");
    }
}
