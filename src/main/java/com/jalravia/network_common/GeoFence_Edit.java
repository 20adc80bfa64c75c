/*
 * Sends one geofence's settings to the gateway as query parameters of a URL, off the UI thread.
 * The raw reply text is then handed to the subclass on the UI thread. Subclasses supply
 * onPostExecuteInstance; the strings passed to execute are not used.
 */
package com.jalravia.network_common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.ObjGeoFence;

public abstract class GeoFence_Edit extends AsyncTask<String, String, String> {

    private ObjGeoFence objGeoFence;
    private Context context;

    private static final String url = "https://api.service.example:443/Gateway.aspx?MODE=SETGEOFENCE";

    public GeoFence_Edit(Context c, ObjGeoFence ofence){
        this.objGeoFence = ofence;
        this.context = c;
    }

    @Override
    protected String doInBackground(String... strings) {

        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // Values are appended without URL encoding, so they must not hold characters such as & or
        // spaces.
        sb.append("&CID=" + new GetLocalDeviceId(context).start());
        sb.append("&IMEI=" + objGeoFence.getImei());
        sb.append("&Lat=" + objGeoFence.getLat());
        sb.append("&Lng=" + objGeoFence.getLng());
        sb.append("&R=" + objGeoFence.getRange());
        // Direction is always sent as OUT, whatever the object holds; Enable becomes 1 when
        // enabled, otherwise 0.
        sb.append("&inout=OUT");
        sb.append("&Enable=" + (objGeoFence.isEnable()?"1":"0"));
        sb.append("&GEONUM=" + objGeoFence.getGeoNum());


        return new ReadHtmlString().getHtmlString(sb.toString());
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.i("Tag",s);
        this.onPostExecuteInstance(s);
    }

    public abstract void onPostExecuteInstance(String string);
}
