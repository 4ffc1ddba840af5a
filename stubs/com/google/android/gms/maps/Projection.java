// Stand-in for Google Maps' Projection, written for this project (not the library's code).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Snapshot of the screen mapping for one camera, map view size and map padding: Web Mercator
 * with 256 * 2^zoom world pixels, the camera target at the centre of the padded area. The
 * stand-in draws no tilt or bearing, so they do not enter the mapping.
 */
public final class Projection {
    private final LatLng mTarget;
    private final double mWorld;
    private final double mCenterX;
    private final double mCenterY;

    Projection(CameraPosition camera, int width, int height, int[] padding) {
        mTarget = camera.target;
        mWorld = 256 * Math.pow(2, camera.zoom);
        mCenterX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        mCenterY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (x(location.longitude) - x(mTarget.longitude)) * mWorld;
        // The shorter way round the world.
        if (dx > mWorld / 2) {
            dx -= mWorld;
        } else if (dx < -mWorld / 2) {
            dx += mWorld;
        }
        double dy = (y(location.latitude) - y(mTarget.latitude)) * mWorld;
        return new Point((int) Math.round(mCenterX + dx), (int) Math.round(mCenterY + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(mTarget.longitude) + (point.x - mCenterX) / mWorld;
        double y = y(mTarget.latitude) + (point.y - mCenterY) / mWorld;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    /** Longitude as a fraction of the world width, 0 at 180 W. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world height, 0 at the top (about 85 N). */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Inverse of y(). */
    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
