// Stand-in for Google Maps' CameraUpdateFactory (Play services cannot run here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) { return new CameraUpdate(position, null); }
    public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(null, latLng); }
    /**
     * Recentres only, keeping zoom; Google Maps zooms to fit the bounds.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) { return new CameraUpdate(null, bounds.getCenter()); }
}
