/*
 * Runs the data load inherited from LoadDataServiceXML as a started service, then refreshes every
 * placed home-screen widget of iPetAppWidgetProvider. start launches the service. onHandleIntent
 * calls the widget update only after the inherited load has returned.
 */
package com.jalravia.network_common;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalravia.icare.iPetAppWidgetProvider;

public class AppWidgetLoadDataServiceXML extends LoadDataServiceXML {


    public static void start(Context context) {
        context.startService(new Intent(context, AppWidgetLoadDataServiceXML.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        updateAllWidgets(getApplicationContext());
    }

    private void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, iPetAppWidgetProvider.class));

        // With no placed widgets the provider is never called.
        if(appWidgetIds.length > 0) {
            new iPetAppWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
        }

    }


}
