/*
 * Reverse-geocodes one latitude and longitude off the UI thread, storing the first address line of
 * the first match in the public returnAddress field. On the UI thread it then calls
 * getReturnAddress with no argument, so subclasses read returnAddress for the text. The field
 * stays empty when nothing is found or the lookup fails.
 */
package com.jalravia.network_common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.jalravia.fabric.FabricManager;

import java.io.IOException;
import java.util.List;

public abstract class GeoLatLngToAddressAsyncTask extends AsyncTask<String, String, String> {

    private Context context;
    private double lat;
    private double lng;

    public String returnAddress = "";

    public GeoLatLngToAddressAsyncTask(Context c, double latToAddress, double lngToAddress){
        this.context = c;
        this.lat = latToAddress;
        this.lng = lngToAddress;
    }

    @Override
    protected String doInBackground(String... strings) {

        // Two analytics events are sent for every lookup, before the geocoder runs.
        FabricManager.sendContentViewEvent("Reverse Geocoding To Address");
        FabricManager.sendCustomEvent("Reverse Geocoding To Address");

        Geocoder mGeocoder = new Geocoder(context);
        try {
            // Asks for at most one match; Geocoder throws IOException when its backend service or
            // the network is unavailable.
            List<Address> mAddress = mGeocoder.getFromLocation(lat, lng, 1);
            if (null != mAddress && mAddress.size() > 0) {
                returnAddress = mAddress.get(0).getAddressLine(0);
                Log.v("geocode", returnAddress);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnAddress;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        getReturnAddress();
    }

    public abstract void getReturnAddress();
}
