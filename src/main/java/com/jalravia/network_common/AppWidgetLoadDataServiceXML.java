package com.jalravia.network_common;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalravia.icare.iPetAppWidgetProvider;
import com.jalravia.sqlite.SQLdataHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the inherited data load, waits until it has stored the new data (its broadcast for each
 * tracker and the one at the end), then refreshes every placed home-screen widget so they show it.
 */
public class AppWidgetLoadDataServiceXML extends LoadDataServiceXML {


    public static void start(Context context) {
        context.startService(new Intent(context, AppWidgetLoadDataServiceXML.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Cursor cursor = SQLdataHelper.getInstance().imei_findAllDevice();
        final CountDownLatch loaded = new CountDownLatch(cursor.getCount() > 0 ? cursor.getCount() + 1 : 0);
        cursor.close();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.countDown();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("BroacastLoadDataFinish"));
        super.onHandleIntent(intent);
        try {
            // A tracker whose connectivity probes both fail sends no broadcast, so the wait is bounded.
            loaded.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        updateAllWidgets(getApplicationContext());
    }

    private void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, iPetAppWidgetProvider.class));

        // Skips the provider call when no widget of this provider is placed.
        if(appWidgetIds.length > 0) {
            new iPetAppWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
        }

    }


}
