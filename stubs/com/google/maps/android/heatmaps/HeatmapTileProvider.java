// Stand-in for the Maps utility library's HeatmapTileProvider (Play services cannot run here):
// keeps the points, radius and opacity the heatmap would be drawn from.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;

public class HeatmapTileProvider implements TileProvider {
    private final List<LatLng> data;
    private int radius = 20;
    private double opacity = 0.7;

    private HeatmapTileProvider(List<LatLng> data) { this.data = data; }

    public List<LatLng> getData() { return data; }
    public void setRadius(int radius) { this.radius = radius; }
    public int getRadius() { return radius; }
    public void setOpacity(double opacity) { this.opacity = opacity; }
    public double getOpacity() { return opacity; }

    public static class Builder {
        private List<LatLng> data;

        public Builder data(List<LatLng> data) { this.data = new ArrayList<>(data); return this; }
        public HeatmapTileProvider build() { return new HeatmapTileProvider(data); }
    }
}
