// Stand-in for Google Maps' StreetViewPanoramaLocation (Play services cannot run here): a
// panorama's position and its links to neighbouring panoramas.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    public final Object[] links;
    public final LatLng position;

    public StreetViewPanoramaLocation(Object[] links, LatLng position) { this.links = links; this.position = position; }
}
