// Stand-in for Google Maps' MapFragment (Google Play services can't run here): a plain view that
// lists the map's camera and markers; tapping a marker's row clicks that marker.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(rows);
        ScrollView view = new ScrollView(inflater.getContext());
        view.setBackgroundColor(0xFFE8F5E9);
        view.addView(rows);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
