// Stand-in for Google Maps' GoogleMap, written for this project (not the library's code).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapFragment: keeps its camera, markers, polylines, padding and settings, and
 * shows marker info windows over the fragment's view. Camera updates apply at once; the
 * camera-change listener and an animation's callback are then told from the main looper,
 * as a drawn map tells them after the frame.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 0;
    private static final float MAX_ZOOM = 21;

    public interface InfoWindowAdapter {
        /** A whole window for the marker, or null to use getInfoContents. */
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final int[] mPadding = new int[4];
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private int mNextMarkerId = 0;
    private InfoWindowAdapter mInfoWindowAdapter = null;
    private OnCameraChangeListener mOnCameraChangeListener = null;
    private Marker mInfoWindowMarker = null;
    private View mInfoWindow = null;

    GoogleMap(MapFragment fragment) {
        mFragment = fragment;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    /** The stand-in has no location layer: accepted and ignored. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Pixels of the map view kept clear on each side; the camera target centres in the rest. */
    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** A snapshot for the current camera, map view size and padding. */
    public Projection getProjection() {
        View view = mFragment.getView();
        return new Projection(mCamera, view != null ? view.getWidth() : 0,
                view != null ? view.getHeight() : 0, mPadding);
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /** Applies the update at once (no animation); callback.onFinish() follows on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkerHost);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    /** Stand-in only, for checks: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /** Stand-in only, for checks: the polylines now on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(mPolylines);
    }

    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        View view = mFragment.getView();
        int width = (view != null ? view.getWidth() : 0) - mPadding[0] - mPadding[2];
        int height = (view != null ? view.getHeight() : 0) - mPadding[1] - mPadding[3];
        CameraPosition next = update.apply(mCamera, width, height);
        // NaN (a map without size) counts as below the range.
        float zoom = next.zoom >= MIN_ZOOM ? Math.min(next.zoom, MAX_ZOOM) : MIN_ZOOM;
        final CameraPosition camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        mCamera = camera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(camera);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    private final Marker.Host mMarkerHost = new Marker.Host() {
        @Override
        public void remove(Marker marker) {
            hideInfoWindow(marker);
            mMarkers.remove(marker);
        }

        /** Replaces any shown window with the adapter's view, its bottom centre on the marker. */
        @Override
        public void showInfoWindow(Marker marker) {
            if (mInfoWindowMarker != null) {
                hideInfoWindow(mInfoWindowMarker);
            }
            ViewGroup mapView = (ViewGroup) mFragment.getView();
            if (mapView == null || mInfoWindowAdapter == null || !mMarkers.contains(marker)) {
                return;
            }
            View window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = mInfoWindowAdapter.getInfoContents(marker);
            }
            if (window == null) {
                return;
            }
            Point point = getProjection().toScreenLocation(marker.getPosition());
            window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = point.x - window.getMeasuredWidth() / 2;
            params.topMargin = point.y - window.getMeasuredHeight();
            mapView.addView(window, params);
            mInfoWindowMarker = marker;
            mInfoWindow = window;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker != mInfoWindowMarker) {
                return;
            }
            ViewGroup parent = (ViewGroup) mInfoWindow.getParent();
            if (parent != null) {
                parent.removeView(mInfoWindow);
            }
            mInfoWindowMarker = null;
            mInfoWindow = null;
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == mInfoWindowMarker;
        }
    };
}
