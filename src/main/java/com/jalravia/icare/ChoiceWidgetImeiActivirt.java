/*
 * Lets the user pick which tracked device a home-screen widget shows. It lists every IMEI from the
 * device table. A tap saves the chosen IMEI in the "DesktopWidget" preferences under the widget id
 * passed in the extras, asks iPetAppWidgetProvider to update all its widgets, and closes the
 * screen. onCreate must read the extras before any tap, because the click handler uses the stored
 * id.
 */
package com.jalravia.icare;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalravia.sqlite.SQLdataHelper;

public class ChoiceWidgetImeiActivirt extends ListActivity {


    /**
     * Filled once in onCreate, in cursor order. The adapter shows this same array, so a tapped
     * list position indexes the matching IMEI.
     */
    private String[] imeis;
    private String appWidgetId;

    private ActionBar actBar;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bund = getIntent().getExtras();
        appWidgetId = bund.getString("appWidgetId");

        setActionBar();

        Cursor c = SQLdataHelper.getInstance().imei_findAllDevice();

        imeis = new String[c.getCount()];

        c.moveToFirst();

        // Runs getCount times, so an empty device table gives an empty list and no cursor reads.
        for(int i = 0;i<c.getCount();i++){

            imeis[i] = c.getString(c.getColumnIndex("IMEI"));

            c.moveToNext();

        }

        c.close();

        this.setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, imeis));

        ListView listView = getListView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Saving first means the preference already holds the new IMEI when the widgets
                // are updated on the next line.
                storageWidgetImei(getApplicationContext(),appWidgetId,imeis[position]);
                updateAllWidgets();
                finish();
            }
        });



    }

    private void setActionBar(){
        actBar = getActionBar();
        actBar.show();
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
    }

    private void updateAllWidgets(){

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
                getApplicationContext());

        ComponentName thisWidget = new ComponentName(
                ChoiceWidgetImeiActivirt.this, iPetAppWidgetProvider.class);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // When no widget of this provider is placed, no update runs. Otherwise onUpdate is called
        // directly on a fresh provider instance with every widget id.
        if(allWidgetIds.length > 0){
            new iPetAppWidgetProvider().onUpdate(ChoiceWidgetImeiActivirt.this,
                    appWidgetManager, allWidgetIds);
        }
    }

    private void storageWidgetImei (Context context,String appWidgetId,String nowImei){

        SharedPreferences sp =context.getSharedPreferences("DesktopWidget", Activity.MODE_PRIVATE);

        sp.edit().putString(String.valueOf(appWidgetId), nowImei).commit();

    }
    private String getWidgetImei (Context context,int appWidgetId){
        SharedPreferences sp =context.getSharedPreferences("DesktopWidget", Activity.MODE_PRIVATE);

        // Returns "" when nothing is stored. The int id becomes the same decimal key that
        // storageWidgetImei writes for that number.
        return sp.getString(String.valueOf(appWidgetId), "");
    }


}
