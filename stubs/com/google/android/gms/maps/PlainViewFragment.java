// Part of the Google Maps stand-ins (Play services cannot run here): a fragment showing a plain
// view that runs each ready-callback on the main thread once its view exists.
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

abstract class PlainViewFragment extends Fragment {
    private final List<Runnable> pending = new ArrayList<>();

    void whenViewReady(Runnable callback) {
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
        for (Runnable callback : pending) {
            new Handler(Looper.getMainLooper()).post(() -> { if (getView() != null) callback.run(); });
        }
        pending.clear();
    }
}
