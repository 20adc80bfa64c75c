// Stand-in for Google Maps' SupportStreetViewPanoramaFragment (Play services cannot run here): a
// fragment with a plain view whose StreetViewPanorama keeps what it is given; the callback comes on
// the main thread.
package com.google.android.gms.maps;

public class SupportStreetViewPanoramaFragment extends PlainViewFragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public SupportStreetViewPanoramaFragment() {}

    public StreetViewPanorama getStreetViewPanorama() { return panorama; }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        whenViewReady(() -> callback.onStreetViewPanoramaReady(panorama));
    }
}
