// Stand-in for Google Maps' Circle (Play services cannot run here): keeps what it shows; remove()
// takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    private final LatLng center;
    private final int strokeColor, fillColor;
    private final float strokeWidth;
    private double radius;

    public Circle(List<Circle> map, CircleOptions o) {
        this.map = map; center = o.center; radius = o.radius; strokeColor = o.strokeColor; fillColor = o.fillColor; strokeWidth = o.strokeWidth;
    }

    public LatLng getCenter() { return center; }
    public void setRadius(double radius) { this.radius = radius; }
    public double getRadius() { return radius; }
    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public void remove() { map.remove(this); }
}
