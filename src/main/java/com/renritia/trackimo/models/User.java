/*
 * Gives read-only access to the user id, and lets the preferences be read and replaced; nothing in
 * this class sets the id.
 */
package com.renritia.trackimo.models;

/**
 * The signed-in user as returned by get_current_user.
 */
public class User {

    private String user_id;
    private Preferences preferences;

    public String getUserId() {
        return user_id;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }
}
