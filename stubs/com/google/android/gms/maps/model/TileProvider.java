// Stand-in for Google Maps' TileProvider (Play services cannot run here): a source of map tiles;
// nothing draws tiles here.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
