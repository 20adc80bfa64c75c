// Stand-in for Google Maps' BitmapDescriptor (Play services cannot run here): the bitmap or
// drawable resource a marker shows.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) { this.resourceId = resourceId; this.bitmap = bitmap; }

    public int getResourceId() { return resourceId; }
    public Bitmap getBitmap() { return bitmap; }
}
