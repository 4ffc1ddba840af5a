// Stand-in for Google Maps' MarkerOptions, written for this project (not the library's code).
package com.google.android.gms.maps.model;

/** What GoogleMap.addMarker places: position and title (the stand-in draws no icon). */
public final class MarkerOptions {
    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
