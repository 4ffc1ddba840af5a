/*
 * Represents one alert message tied to a device, with its timestamp kept in seconds. Identity in
 * collections comes from notification_id through equals and hashCode. The device is reachable
 * through two fields: device is preferred, and device_id serves only as a fallback when device is
 * null. setDevice and setDeviceId both write device. getTime and getFormattedDate convert the
 * seconds to a Date before use.
 */
package com.renritia.trackimo.models;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class Notification {

    private String notification_id;
    private long time;
    private String message;
    private String device;
    private String device_id;
    private long seconds_since_created = 0;
    private int display_alert = 0;
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * Equality and the hash code depend only on notification_id, which must be non-null on the
     * receiver.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null) {
            if (o instanceof Notification) {
                Notification notif = (Notification)o;
                equals = this.notification_id.equals(notif.getNotificationId());
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, so hashCode does not throw even though equals needs a non-null id
        // on the receiver.
        return (notification_id != null) ? notification_id.hashCode() : 0;
    }

    /**
     *
     * @return
     * The id
     */
    public String getNotificationId() {
        return notification_id;
    }

    /**
     *
     * @param notification_id
     * The notification_id
     */
    public void setNotificationId(String notification_id) {
        this.notification_id = notification_id;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    /**
     *
     * @return
     * The time
     */
    public Date getTime() {
        // Stored seconds are scaled to milliseconds for Date; e.g. 1,500 becomes 1,500,000 ms.
        return new Date(time * 1000);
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
     * The message
     */
    public String getMessage() {
        return message;
    }

    /**
     *
     * @param message
     * The message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /**
     * Returns device when set, otherwise device_id, which this class reads only through this
     * fallback.
     */
    public String getDeviceId() {
        return (device != null) ? device : this.getDevice_id();
    }

    public void setDeviceId(String deviceId) {
        this.device = deviceId;
    }

    /**
     * Formats with the JVM's default locale and time zone in the default date-time style.
     */
    public String getFormattedDate(){
        Date date = new Date(time*1000);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String output = dateFormat.format(date);
        return output;
    }

    private String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public int getDisplay_alert() {
        return display_alert;
    }

    public void setDisplay_alert(int display_alert) {
        this.display_alert = display_alert;
    }

    public long getSeconds_since_created() {
        return seconds_since_created;
    }

    public void setSeconds_since_created(long seconds_since_created) {
        this.seconds_since_created = seconds_since_created;
    }
}
