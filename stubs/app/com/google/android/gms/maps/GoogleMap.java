// Stand-in for Google Maps' GoogleMap: keeps the camera and the markers as rows of the map's view,
// and calls the marker-click listener when a marker's row is tapped.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout rows;
    private final TextView camera;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(LinearLayout rows) {
        this.rows = rows;
        camera = new TextView(rows.getContext());
        rows.addView(camera);
    }

    public void moveCamera(CameraUpdate update) {
        camera.setText("Map at " + update.target + ", zoom " + update.zoom);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(new TextView(rows.getContext()), options);
        marker.getView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        rows.addView(marker.getView());
        return marker;
    }
}
