/*
 * Describes a rectangular geofence by two bounds, with the south-west corner at index 0 and the
 * north-east corner at index 1, plus an alarm id, name and direction. The LatLng constructor
 * builds that square around a centre point. The corner accessors, getSWLatLng, getNELatLng and
 * getFenceRadius all read positions 0 and 1 and parse their string coordinates, so bounds must
 * hold at least two numeric entries. Dashboard and Device find fences by alarm id.
 */
package com.renritia.trackimo.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class Fence {

    /**
     * Half the side of a new fence in degrees, applied to both latitude and longitude.
     */
    public static final double FENCE_DEFAULT_OFFSET = 0.002;
    private String alarm_id;
    private String name = "No Name";
    private List<Bound> bounds = new ArrayList<>();
    private Integer direction = null;
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * E.g. centre (10.0, 20.0) gives SW (9.998, 19.998) and NE (10.002, 20.002); the order of the
     * adds fixes which corner sits at which index.
     */
    public Fence(LatLng center){

        double centerLat = center.latitude;
        double centerLng = center.longitude;
        double swLat = centerLat - FENCE_DEFAULT_OFFSET;
        double swLng = centerLng - FENCE_DEFAULT_OFFSET;
        double neLat = centerLat + FENCE_DEFAULT_OFFSET;
        double neLng = centerLng + FENCE_DEFAULT_OFFSET;
        Bound sw = new Bound(swLat, swLng);
        Bound ne = new Bound(neLat, neLng);
        this.bounds.add(sw);
        this.bounds.add(ne);
    }

    /**
     * Takes the diagonal distance in metres between the two corners, rounds it to the nearest 100
     * and halves it, so the result is a multiple of 50. E.g. a 629 m diagonal gives round(6.29) =
     * 6, then 600 m, then radius 300.
     */
    public int getFenceRadius(){
        float[] results = new float[3];
        double startLat = Double.parseDouble(this.bounds.get(0).getLat());
        double startLng = Double.parseDouble(this.bounds.get(0).getLng());
        double endLat = Double.parseDouble(this.bounds.get(1).getLat());
        double endLng = Double.parseDouble(this.bounds.get(1).getLng());
        android.location.Location.distanceBetween(startLat, startLng, endLat, endLng, results);
        int distance = Math.round(results[0]/100) * 100;
        int radius = distance / 2;
        return radius;
    }

    /**
     *
     * @return
     * The alarmId
     */
    public String getAlarmId() {
        return alarm_id;
    }

    /**
     *
     * @param alarm_id
     * The alarm_id
     */
    public void setAlarmId(String alarm_id) {
        this.alarm_id = alarm_id;
    }

    /**
     *
     * @return
     * The name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     * The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return
     * The bounds
     */
    public List<Bound> getBounds() {
        return bounds;
    }

    /**
     *
     * @param bounds
     * The bounds
     */
    public void setBounds(List<Bound> bounds) {
        this.bounds = bounds;
    }

    /**
     *
     * @return
     * The direction
     */
    public Integer getDirection() {
        // A null direction is replaced by 2 and stored, so later reads see 2 until setDirection
        // stores null again.
        if(direction == null) direction = 2;
        return direction;
    }

    /**
     *
     * @param direction
     * The direction
     */
    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /**
     * Positional accessors for bounds[0] and bounds[1]; they throw when bounds holds fewer entries
     * than the index they read.
     */
    public String getBoundsLat1() {
        return bounds.get(0).getLat();
    }

    public void setBoundsLat1(String lat1) {
        bounds.get(0).setLat(lat1);
    }

    public String getBoundsLng1() {
        return bounds.get(0).getLng();
    }

    public void setBoundsLng1(String lng1) {
        bounds.get(0).setLng(lng1);
    }

    public String getBoundsLat2() {
        return bounds.get(1).getLat();
    }

    public void setBoundsLat2(String lat2) {
        bounds.get(1).setLat(lat2);
    }

    public String getBoundsLng2() {
        return bounds.get(1).getLng();
    }

    public void setBoundsLng2(String lng2) {
        bounds.get(1).setLng(lng2);
    }

    public String getFenceName() {
        return this.getName();
    }

    public void setFenceName(String name) {
        this.setName(name);
    }

    /**
     * Parses the stored strings; a non-numeric value throws NumberFormatException.
     */
    public LatLng getSWLatLng(){
        String latStr = this.getBoundsLat1();
        String lngStr = this.getBoundsLng1();
        double lat = Double.parseDouble(latStr);
        double lng = Double.parseDouble(lngStr);
        LatLng latLng = new LatLng(lat, lng);
        return latLng;
    }

    public LatLng getNELatLng(){
        String latStr = this.getBoundsLat2();
        String lngStr = this.getBoundsLng2();
        double lat = Double.parseDouble(latStr);
        double lng = Double.parseDouble(lngStr);
        LatLng latLng = new LatLng(lat, lng);
        return latLng;
    }

}
