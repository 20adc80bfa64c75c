// Stand-in for Play services' FusedLocationProviderApi (Play services cannot run here): delivers
// the Android LocationManager's last known location (GPS, then network, then passive), if any, to
// the listener on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            if (last == null) last = manager.getLastKnownLocation(provider);
        }
        final Location location = last;
        if (location != null) new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(location));
    }
}
