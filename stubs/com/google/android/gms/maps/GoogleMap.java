// Stand-in for Google Maps' GoogleMap (Play services cannot run here; the map is a renderer): keeps
// every marker, circle, polyline, tile overlay, listener, the map type and the camera, so a test
// can read what the screen would show and fire the app's own listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnMarkerDragListener { void onMarkerDragStart(Marker marker); void onMarkerDrag(Marker marker); void onMarkerDragEnd(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private int[] padding = new int[4];
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    public void clear() { markers.clear(); circles.clear(); polylines.clear(); tileOverlays.clear(); }
    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public UiSettings getUiSettings() { return uiSettings; }
    /**
     * Nothing is checked here; Google Maps throws a SecurityException when location permission is
     * missing.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setPadding(int left, int top, int right, int bottom) { padding = new int[]{left, top, right, bottom}; }
    public int[] getPadding() { return padding; }

    public Marker addMarker(MarkerOptions options) { Marker m = new Marker(markers, options); markers.add(m); return m; }
    public Circle addCircle(CircleOptions options) { Circle c = new Circle(circles, options); circles.add(c); return c; }
    public Polyline addPolyline(PolylineOptions options) { Polyline p = new Polyline(options); polylines.add(p); return p; }
    public TileOverlay addTileOverlay(TileOverlayOptions options) { TileOverlay t = new TileOverlay(options); tileOverlays.add(t); return t; }
    public List<Marker> getMarkers() { return markers; }
    public List<Circle> getCircles() { return circles; }
    public List<Polyline> getPolylines() { return polylines; }
    public List<TileOverlay> getTileOverlays() { return tileOverlays; }

    public CameraPosition getCameraPosition() { return camera; }
    public void moveCamera(CameraUpdate update) { camera = update.applyTo(camera); }
    /**
     * Jumps at once and calls onFinish before returning; Google Maps animates and calls back later
     * on the main thread.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) { moveCamera(update); if (callback != null) callback.onFinish(); }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { onMarkerClickListener = l; }
    public OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { onMapLongClickListener = l; }
    public OnMapLongClickListener getOnMapLongClickListener() { return onMapLongClickListener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { onInfoWindowClickListener = l; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return onInfoWindowClickListener; }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { onMyLocationButtonClickListener = l; }
    public OnMyLocationButtonClickListener getOnMyLocationButtonClickListener() { return onMyLocationButtonClickListener; }
}
