// Stand-in for Google Maps' TileOverlay (Play services cannot run here): keeps its provider and
// visibility.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions o) { tileProvider = o.tileProvider; }

    public TileProvider getTileProvider() { return tileProvider; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
}
