// Stand-in for Google Maps' Marker, written for this project (not the library's code).
package com.google.android.gms.maps.model;

/** A marker on a map. Removing it and its info window are handled by the map that holds it. */
public final class Marker {
    /** What a marker asks of its map (the stand-in GoogleMap implements it). */
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final String mId;
    private final Host mHost;
    private final LatLng mPosition;
    private final String mTitle;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;

    public Marker(String id, MarkerOptions options, Host host) {
        mId = id;
        mHost = host;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Which point of the icon sits on the position, as fractions of its width and height. */
    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void remove() {
        mHost.remove(this);
    }

    public void showInfoWindow() {
        mHost.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        mHost.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mHost.isInfoWindowShown(this);
    }
}
