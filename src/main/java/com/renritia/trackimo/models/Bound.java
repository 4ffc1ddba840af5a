package com.renritia.trackimo.models;

/**
 * One corner of a fence. The coordinates are kept as strings, as the server sends them.
 */
public class Bound {

    private String lat;
    private String lng;

    public Bound(double lat, double lng) {
        this.lat = Double.toString(lat);
        this.lng = Double.toString(lng);
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
