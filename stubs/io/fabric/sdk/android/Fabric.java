// Stand-in for Fabric (io.fabric.sdk.android), written for this project (not the library's code).
package io.fabric.sdk.android;

import android.content.Context;

/** Accepts the kits and starts nothing: there is no crash reporting here. */
public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
