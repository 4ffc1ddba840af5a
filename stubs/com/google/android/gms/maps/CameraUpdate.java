// Stand-in for Google Maps' CameraUpdate, written for this project (not the library's code).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera change, made by CameraUpdateFactory and applied by GoogleMap. */
public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final Float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        mPosition = position;
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The camera after this update, given the current one and the map's size minus its padding.
     * Bounds are centred and fitted into that size minus the update's own padding on each side,
     * with tilt and bearing 0.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (mPosition != null) {
            return mPosition;
        }
        if (mBounds == null) {
            return new CameraPosition(mTarget, mZoom != null ? mZoom : current.zoom,
                    current.tilt, current.bearing);
        }
        LatLng sw = mBounds.southwest;
        LatLng ne = mBounds.northeast;
        double dx = Projection.x(ne.longitude) - Projection.x(sw.longitude);
        if (dx < 0) {
            dx += 1;
        }
        double top = Projection.y(ne.latitude);
        double bottom = Projection.y(sw.latitude);
        // World size in pixels at which the box just fits; 0-sized boxes give the largest zoom.
        double world = Math.min((width - 2 * mPadding) / dx, (height - 2 * mPadding) / (bottom - top));
        float zoom = (float) (Math.log(world / 256) / Math.log(2));
        LatLng center = new LatLng(Projection.latitude((top + bottom) / 2), sw.longitude + dx * 180);
        return new CameraPosition(center, zoom, 0, 0);
    }
}
