/*
 * Handles each alarm broadcast by checking whether LoadDataWhileService appears among the services
 * the system reports as running.
 */
package com.jalravia.icare;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalravia.network_common.LoadDataWhileService;

public class AlarmReceiver extends BroadcastReceiver {
    private String TAG = "Tag";
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        isMyServiceRunning(context, LoadDataWhileService.class);
    }

    /**
     * Asks for up to Integer.MAX_VALUE running services and compares each one's fully qualified
     * class name with the given class. It returns true on the first match and false when none
     * match or the list is empty.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {


        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
