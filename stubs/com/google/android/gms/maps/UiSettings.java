// Stand-in for Google Maps' UiSettings, written for this project (not the library's code).
package com.google.android.gms.maps;

/** Gesture switches; the stand-in map has no gestures, so they are accepted and change nothing. */
public final class UiSettings {

    UiSettings() {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
