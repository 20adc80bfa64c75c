/*
 * Keeps device data refreshing for as long as the service exists. onCreate starts a timer that
 * fires immediately and then every refrashTime milliseconds. Each tick calls
 * LoadDataServiceXML.start, then either enqueues LoadDataServiceXMLK as a job on Android 8.0 and
 * later or calls LoadDataServiceXML.start again on older versions. Bound clients get a stub whose
 * stop method cancels the timer.
 */
package com.jalravia.network_common;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalravia.aidl.AIDL_LoadDataWhileService;

import java.util.Timer;
import java.util.TimerTask;

public class LoadDataWhileService extends Service {

    private int count = 0;
    private boolean flag = true;
    private Timer timer = new Timer();
    /**
     * In milliseconds, and read only when onCreate schedules the timer: 20000 gives one tick every
     * 20 seconds.
     */
    private int refrashTime = 20000;

    @Override
    public IBinder onBind(Intent intent) {
        return aStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                try {
                    // Any exception from this first start call is swallowed so that the tick still
                    // reaches the version check.
                    LoadDataServiceXML.start(LoadDataWhileService.this);
                } catch (Exception e) {
                }

                // Android 8.0 is API level 26, where work is enqueued through JobIntentService.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                    Intent intent = new Intent(getApplicationContext(), LoadDataServiceXMLK.class);

                    LoadDataServiceXMLK.enqueueWork(getApplicationContext(), intent);

                }else{

                    LoadDataServiceXML.start(LoadDataWhileService.this);

                }

            }
        }, 0, refrashTime); // 時間到執行和 間隔執行
    }

    @Override
    public void onDestroy() {
        // The timer's thread would otherwise keep reloading after the service is gone, and a
        // recreated service would add a second one.
        timer.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its timer again.
        return START_STICKY;
    }

    AIDL_LoadDataWhileService.Stub aStub = new AIDL_LoadDataWhileService.Stub() {

        @Override
        public void stop() throws RemoteException {
            // A cancelled Timer cannot take new tasks, so ticks stop for the rest of this service
            // instance's life.
            timer.cancel();
        }

        @Override
        public void setRefrashTime(int threadTime) throws RemoteException {
            refrashTime = threadTime;
        }

        @Override
        public void start() throws RemoteException {

        }

    };
}
