/*
 * Holds one position report for a device: coordinates, speed and battery as strings, a numeric
 * time and age, a type code and an optional address. getPosition and getAndroidLocation parse lat
 * and lng with Double.parseDouble, so both must stay numeric strings. A fresh Location has time 0,
 * which Device.getTrackDate turns into null, and type "1", which makes Device.isGsmLocation return
 * true.
 */
package com.renritia.trackimo.models;

import com.google.android.gms.maps.model.LatLng;

@SuppressWarnings("unused")
public class Location {

    /**
     * Provider name given to every android.location.Location built by getAndroidLocation.
     */
    public final static String LOCATION_PROVIDER = "trackimo";

    private String location_id;
    private long time = 0;
    private long age = 0;
    private String lat = "51.48";
    private String lng = "0.0";
    private String speed = "0";
    private String battery = "100";
    private String type = "1";
    /**
     * Null until set; nothing in this class fills it in.
     */
    private String formattedAddress = null ;

    /**
     *
     * @return
     * The locationId
     */
    public String getLocationId() {
        return location_id;
    }

    /**
     *
     * @param location_id
     * The locationId
     */
    public void setLocationId(String location_id) {
        this.location_id = location_id;
    }

    /**
     *
     * @return
     * The time
     */
    public long getTime() {
        return time;
    }

    /**
     *
     * @param time
     * The time
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     *
     * @return
     * The lat
     */
    public String getLat() {
        return lat;
    }

    /**
     *
     * @param lat
     * The lat
     */
    public void setLat(String lat) {
        this.lat = lat;
    }

    /**
     *
     * @return
     * The lng
     */
    public String getLng() {
        return lng;
    }

    /**
     *
     * @param lng
     * The lng
     */
    public void setLng(String lng) {
        this.lng = lng;
    }

    /**
     *
     * @return
     * The speed
     */
    public String getSpeed() {
        return speed;
    }

    /**
     *
     * @param speed
     * The speed
     */
    public void setSpeed(String speed) {
        this.speed = speed;
    }

    /**
     *
     * @return
     * The battery
     */
    public String getBattery() {
        return battery;
    }

    /**
     *
     * @param battery
     * The battery
     */
    public void setBattery(String battery) {
        this.battery = battery;
    }

    /**
     *
     * @return
     * The type
     */
    public String getType() {
        return type;
    }

    /**
     *
     * @param type
     * The type
     */
    public void setType(String type) {
        this.type = type;
    }

    public LatLng getPosition(){
        double lat = Double.parseDouble(this.lat);
        double lng = Double.parseDouble(this.lng);
        LatLng position = new LatLng(lat, lng);
        return position;
    }

    /**
     * Copies only latitude and longitude; time, speed and the other fields of this report are not
     * transferred to the Android object.
     */
    public android.location.Location getAndroidLocation(){
        android.location.Location loc = new android.location.Location(Location.LOCATION_PROVIDER);
        double lat = Double.parseDouble(this.lat);
        double lng = Double.parseDouble(this.lng);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        return loc;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }
}
