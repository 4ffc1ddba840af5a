package com.renritia.trackimo.models;

/**
 * One point of a device's history: the point data of Location plus the device it belongs to and
 * the geocoded address, which MapFragment fills in.
 */
public class HistoryMarker extends Location {

    private String device_id;
    private String address;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
