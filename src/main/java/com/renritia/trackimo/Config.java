package com.renritia.trackimo;

/**
 * Build switches. Both are off in this build: the carrier variant's sign-in is not part of it,
 * and fence corner markers are not drawn.
 */
public class Config {

    public static final boolean TURKCELL_BUILD = false;
    public static final boolean DEBUG_FENCE = false;
}
