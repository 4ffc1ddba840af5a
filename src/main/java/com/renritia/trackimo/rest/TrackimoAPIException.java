package com.renritia.trackimo.rest;

/**
 * raise this exception when an API request ends up in error
 *
 */
public class TrackimoAPIException extends Exception {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = -8560836749415738387L;

	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public TrackimoAPIException(String msg) {
        super(msg);
    }
}
