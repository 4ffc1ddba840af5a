/*
 * Carries a single speed unit string, set by the constructor or the setter and returned unchanged.
 */
package com.renritia.trackimo.models;

/**
 * User preferences. speed_unit is "kmh" or "mph".
 */
public class Preferences {

    private String speed_unit;

    public Preferences(String speedUnit) {
        this.speed_unit = speedUnit;
    }

    public String getSpeedUnit() {
        return speed_unit;
    }

    public void setSpeedUnit(String speedUnit) {
        this.speed_unit = speedUnit;
    }
}
