// Stand-in for Google Maps' BitmapDescriptor, written for this project (not the library's code).
package com.google.android.gms.maps.model;

/** A marker image, here only the drawable resource it names. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
