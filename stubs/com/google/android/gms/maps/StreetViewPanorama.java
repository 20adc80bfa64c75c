// Stand-in for Google Maps' StreetViewPanorama (Play services cannot run here): keeps its position,
// camera and switches; with no imagery here, every new position reports "no panorama" (null).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener { void onStreetViewPanoramaChange(StreetViewPanoramaLocation location); }

    private LatLng position;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0, 0, 0);
    private boolean panningGestures = true, zoomGestures = true, userNavigation = true;
    private OnStreetViewPanoramaChangeListener listener;

    /**
     * Calls the listener at once with null; Google Maps reports later, with the panorama found or
     * null when none is near.
     */
    public void setPosition(LatLng position) { this.position = position; if (listener != null) listener.onStreetViewPanoramaChange(null); }
    public LatLng getPosition() { return position; }
    /**
     * The camera changes at once and the duration is ignored.
     */
    public void animateTo(StreetViewPanoramaCamera camera, long duration) { this.camera = camera; }
    public StreetViewPanoramaCamera getPanoramaCamera() { return camera; }
    public void setPanningGesturesEnabled(boolean enabled) { panningGestures = enabled; }
    public boolean isPanningGesturesEnabled() { return panningGestures; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public void setUserNavigationEnabled(boolean enabled) { userNavigation = enabled; }
    public boolean isUserNavigationEnabled() { return userNavigation; }
    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener l) { listener = l; }
}
