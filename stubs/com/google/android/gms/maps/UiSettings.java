// Stand-in for Google Maps' UiSettings, written for this project (not the library's code).
package com.google.android.gms.maps;

/** Gesture switches; the stand-in map has no gestures, so they are only kept. */
public final class UiSettings {
    private boolean mTiltGesturesEnabled = true;

    UiSettings() {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return mTiltGesturesEnabled;
    }
}
