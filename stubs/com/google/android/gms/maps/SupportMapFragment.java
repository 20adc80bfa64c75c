// Stand-in for Google Maps' SupportMapFragment (Play services cannot run here): a fragment with a
// plain view whose GoogleMap keeps what the app draws; getMapAsync calls back on the main thread.
package com.google.android.gms.maps;

public class SupportMapFragment extends PlainViewFragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() { return new SupportMapFragment(); }

    public GoogleMap getMap() { return map; }

    public void getMapAsync(OnMapReadyCallback callback) {
        whenViewReady(() -> callback.onMapReady(map));
    }
}
