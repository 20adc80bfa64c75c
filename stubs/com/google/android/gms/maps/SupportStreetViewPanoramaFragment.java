// Stand-in for Google Maps' SupportStreetViewPanoramaFragment (Play services cannot run here): a
// fragment with a plain view whose StreetViewPanorama keeps what it is given; the callback comes on
// the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();
    private final List<OnStreetViewPanoramaReadyCallback> pending = new ArrayList<>();

    public SupportStreetViewPanoramaFragment() {}

    public StreetViewPanorama getStreetViewPanorama() { return panorama; }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        pending.add(callback);
        if (getView() != null) flush();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        flush();
    }

    private void flush() {
        for (OnStreetViewPanoramaReadyCallback callback : pending) {
            new Handler(Looper.getMainLooper()).post(() -> { if (getView() != null) callback.onStreetViewPanoramaReady(panorama); });
        }
        pending.clear();
    }
}
