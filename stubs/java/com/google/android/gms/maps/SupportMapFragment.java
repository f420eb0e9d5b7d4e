// Stand-in for Google Maps Android API's SupportMapFragment: a support Fragment whose view is an empty FrameLayout and whose GoogleMap is the in-memory stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The callback runs on the main thread once the current main-looper task is done. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            map = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
