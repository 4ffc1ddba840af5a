// Stand-in for Crashlytics (com.crashlytics.android), written for this project (not the library's code).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** The crash-reporting kit handed to Fabric.with; it reports nothing. */
public class Crashlytics extends Kit {
}
