// Stand-in for Fabric's Kit (io.fabric.sdk.android), written for this project (not the library's code).
package io.fabric.sdk.android;

/** Something Fabric.with starts. */
public abstract class Kit {
}
