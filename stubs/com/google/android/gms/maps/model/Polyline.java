// Stand-in for Google Maps' Polyline, written for this project (not the library's code).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map; remove() takes it out of the map's list it was added to. */
public final class Polyline {
    private final List<LatLng> mPoints;
    private final List<Polyline> mOwner;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        mPoints = new ArrayList<LatLng>(options.getPoints());
        mOwner = owner;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    public void remove() {
        mOwner.remove(this);
    }
}
