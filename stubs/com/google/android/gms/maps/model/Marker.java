// Stand-in for Google Maps' Marker (Play services cannot run here): keeps what it shows; remove()
// takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private final String title, snippet;
    private final boolean draggable;
    private BitmapDescriptor icon;
    private float anchorU, anchorV, zIndex;
    private boolean visible = true;
    private Object tag;

    public Marker(List<Marker> map, MarkerOptions o) {
        this.map = map; position = o.position; title = o.title; snippet = o.snippet; draggable = o.draggable;
        icon = o.icon; anchorU = o.anchorU; anchorV = o.anchorV; zIndex = o.zIndex;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public boolean isDraggable() { return draggable; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public float[] getAnchor() { return new float[]{anchorU, anchorV}; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public float getZIndex() { return zIndex; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public void setTag(Object tag) { this.tag = tag; }
    public Object getTag() { return tag; }
    public void remove() { map.remove(this); }
}
