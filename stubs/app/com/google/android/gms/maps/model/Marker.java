// Stand-in for Google Maps' Marker: a row of the map stand-in's view, showing the marker's icon
// and title, and its position once its info window is shown.
package com.google.android.gms.maps.model;

import android.widget.TextView;

public final class Marker {
    private final TextView view;
    private final MarkerOptions options;

    public Marker(TextView view, MarkerOptions options) {
        this.view = view;
        this.options = options;
        view.setText(options.title);
        view.setPadding(16, 16, 16, 16);
        setIcon(options.icon);
    }

    public TextView getView() {
        return view;
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon = icon;
        view.setCompoundDrawablesWithIntrinsicBounds(icon == null ? 0 : icon.resourceId, 0, 0, 0);
    }

    public void showInfoWindow() {
        view.setText(options.title + " " + options.position);
    }
}
