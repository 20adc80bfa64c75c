/*
 * A home-screen widget that shows one tracker's latest stored position as a static map, with its
 * nickname, report time and round icon. Each widget id maps to an IMEI in the "DesktopWidget"
 * preferences, keyed by the id as a string. A widget with no IMEI shows its empty layout, and
 * tapping it opens ChoiceWidgetImeiActivirt with the widget id. A bound widget reads its newest
 * fix from SQLite, shows a progress bar, downloads the map on a background thread and then fills
 * in its views. The refresh button on every widget starts AppWidgetLoadDataServiceXML.
 */
package com.jalravia.icare;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.PhotoCommon;
import com.jalravia.common.SystemCommon;
import com.jalravia.common.TimeCommon;
import com.jalravia.network_common.AppWidgetLoadDataServiceXML;
import com.jalravia.sqlite.SQLdataHelper;
import com.jalravia.sqlite.SqlMethodCommon;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.joda.time.DateTime;

public class iPetAppWidgetProvider extends AppWidgetProvider
{
    private static final String SHOW_POPUP_DIALOG_ACTION = "SHOW_POPUP_DIALOG_ACTION";

    private void updateAllWidgets(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, iPetAppWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        if(appWidgetIds.length > 0)
        {
            new iPetAppWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.i("Tag", "onUpdate");

        Intent active = new Intent(context, AppWidgetLoadDataServiceXML.class);
        // Request code 0 and the same intent give one shared PendingIntent for all widgets.
        // FLAG_UPDATE_CURRENT reuses it each time.
        PendingIntent actionPendingIntent = PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);

        for(int appWidgetId : appWidgetIds)
        {
            // Each widget gets its own RemoteViews, since its AsyncTask below applies them after
            // the loop.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_layout);
            remoteViews.setOnClickPendingIntent(R.id.refrash_img_btn, actionPendingIntent);
            Log.i("Tag", String.valueOf(appWidgetId) + "##" + String.valueOf(appWidgetIds.length));

            // Returns an empty string when no IMEI has been chosen for this widget.
            String imei = getWidgetImei(context, appWidgetId);
            if(imei.isEmpty())
            {
                remoteViews.setViewVisibility(R.id.have_layout, View.GONE);
                remoteViews.setViewVisibility(R.id.no_layout, View.VISIBLE);

                Intent intent = new Intent(context, ChoiceWidgetImeiActivirt.class);

                Bundle b = new Bundle();
                b.putString("appWidgetId", String.valueOf(appWidgetId));
                intent.putExtras(b);

                intent.setAction(SHOW_POPUP_DIALOG_ACTION);
                // The widget id is the request code, so each widget gets its own PendingIntent.
                // FLAG_UPDATE_CURRENT refreshes the "appWidgetId" extra on one that already
                // exists.
                PendingIntent pendingIntentForSelectImei = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.no_layout, pendingIntentForSelectImei);

                // The empty layout is pushed right away; a bound widget is pushed from inside its
                // AsyncTask instead.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
            else
            {
                remoteViews.setViewVisibility(R.id.have_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.no_layout, View.GONE);

                // Passes the application context, because the AsyncTask keeps using it after
                // onUpdate has returned.
                refrashImeiInfo(context.getApplicationContext(), remoteViews, appWidgetManager, appWidgetId);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action.equals(SHOW_POPUP_DIALOG_ACTION))
        {
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
        Log.i("Tag", "onDeleted");
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        Log.i("Tag", "onEnabled");
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);
        Log.i("Tag", "onDisabled");
    }

    private void refrashImeiInfo(final Context context, final RemoteViews views, final AppWidgetManager appWidgetManager, final int appWidgetId)
    {
        SQLdataHelper dbHelper = SQLdataHelper.getInstance();
        // Reads the IMEI from preferences again by widget id instead of getting it from the
        // caller.
        final String ImeiValue = iPetAppWidgetProvider.this.getWidgetImei(context.getApplicationContext(), appWidgetId);
        // Only the first row of the result is used.
        final Cursor cursor = SqlMethodCommon.findOneImeiWhatLimitData_IsCursorIncludeLBS(ImeiValue, "1", true);
        // A tracker with no stored fix leaves the widget as it is.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        // The values are copied out as strings before the cursor is closed, because the task runs
        // later.
        final String Lat = cursor.getString(cursor.getColumnIndex("Lat"));
        final String Lng = cursor.getString(cursor.getColumnIndex("Lng"));
        final String RequestTime = cursor.getString(cursor.getColumnIndex("RequestTime"));
        cursor.close();

        /* Perform some long running operations */
        AsyncTask<String, String, Bitmap> asyncTask = new AsyncTask<String, String, Bitmap>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // onPreExecute runs on the main thread, swapping the refresh button for the
                // progress bar and pushing that state to the widget.
                views.setViewVisibility(R.id.refrash_img_btn, View.GONE);
                views.setViewVisibility(R.id.lodding_progressBar, View.VISIBLE);

                appWidgetManager.updateAppWidget(appWidgetId, views);
            }

            @Override
            protected Bitmap doInBackground(String... latLng)
            {
                // Runs off the main thread, so the two-second sleep and the network read don't
                // block the UI.
                SystemClock.sleep(2000);

                // Static map centered on and marking the latest position
                String path = "http://maps.google.com/maps/api/staticmap?center=" + latLng[0] + "," + latLng[1] + "&zoom=18.5&size=640x600&sensor=false&markers=" + latLng[0] + "," + latLng[1];

                // null on an IOException or on data that can't be decoded, and passed to
                // onPostExecute as is.
                Bitmap bitmap = getBitmapFromURL(path);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result)
            {
                super.onPostExecute(result);

                // Back on the main thread, the map, nickname, time and icon are set, then the
                // loading state is undone.
                views.setImageViewBitmap(R.id.bg_img, result);

                //render name
                views.setTextViewText(R.id.nick_name_tv, new DevicePreferencesCommon(context.getApplicationContext()).getNickName(getWidgetImei(context.getApplicationContext(), appWidgetId)));

                //render time
                DateTime dateTime_get_string = new DateTime(RequestTime);
                String time = new TimeCommon().JodaTimeFormatDisplayTime(dateTime_get_string, SystemCommon.getSystemTimeZoom());
                views.setTextViewText(R.id.time_tv, time);

                //render icon
                Bitmap roundBitmap = PhotoCommon.toRoundBitmap(new DevicePreferencesCommon(context.getApplicationContext()).getIconOrange(getWidgetImei(context.getApplicationContext(), appWidgetId)));
                views.setImageViewBitmap(R.id.icon, roundBitmap);

                views.setViewVisibility(R.id.refrash_img_btn, View.VISIBLE);
                views.setViewVisibility(R.id.lodding_progressBar, View.GONE);

                // One updateAppWidget call pushes every change made above.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        };
        // Lat and Lng arrive in doInBackground as latLng[0] and latLng[1].
        asyncTask.execute(Lat, Lng);
    }

    private void storageWidgetImei(Context context, int appWidgetId, String Imei)
    {
        SharedPreferences settings = context.getSharedPreferences("DesktopWidget" , Context.MODE_PRIVATE);
        settings.edit().putString(String.valueOf(appWidgetId), Imei).commit();
    }

    /**
     * Matches storageWidgetImei: the key is the widget id as a decimal string.
     */
    private String getWidgetImei(Context context, int appWidgetId)
    {
        SharedPreferences settings = context.getSharedPreferences("DesktopWidget", Context.MODE_PRIVATE);
        return settings.getString(String.valueOf(appWidgetId), "");
    }

    /**
     * Opens the URL, decodes the response body with BitmapFactory and returns the bitmap. The
     * stream is closed by try-with-resources and the connection is disconnected in finally.
     * Returns null on an IOException, and BitmapFactory also returns null for data it can't
     * decode.
     */
    public static Bitmap getBitmapFromURL(String imageUrl)
    {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
