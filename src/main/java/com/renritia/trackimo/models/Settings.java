/*
 * Carries one device's alarm switches, tracking mode and speed unit as a plain bean. Each field
 * starts at 0, false or null until its setter runs. Device holds one instance, reached through
 * getSettings. Two static interval defaults sit alongside and are shared by all instances.
 */
package com.renritia.trackimo.models;

public class Settings {

    /**
     * Public static but not final, so any code can reassign it and the change applies
     * process-wide; no unit is stated here.
     */
    public static int REFRESH_LOCATION_INTERVAL_DEFAULT = 15;
    public static int REFRESH_NOTIFICATIONS_INTERVAL = 30;

    private int tracking_mode ;
    private boolean speed_limit_alarm;
    /**
     * Holds only the limit; whether the alarm is on is kept separately in speed_limit_alarm.
     */
    private int speed_limit_alarm_value;
    private boolean low_battery_alarm;
    private boolean moving_start;
    private boolean moving_stop;
    private boolean shaking_alarm;
    private boolean right_key;
    private boolean left_key;
    private boolean sos_key;
    private String speedUnit;

    public int getTrackingMode() {
        return tracking_mode;
    }

    public void setTrackingMode(int tracking_mode) {
        this.tracking_mode = tracking_mode;
    }

    public boolean isSpeedLimitAlarm() {
        return speed_limit_alarm;
    }

    public void setSpeedLimitAlarm(boolean speed_limit_alarm) {
        this.speed_limit_alarm = speed_limit_alarm;
    }

    /**
     * Boxes the int field, so the result is never null, and an unset value reads as 0.
     */
    public Integer getSpeedLimitAlarmValue() {
        return speed_limit_alarm_value;
    }

    public void setSpeedLimitAlarmValue(int speed_limit_alarm_value) {
        this.speed_limit_alarm_value = speed_limit_alarm_value;
    }

    public boolean isLowBatteryAlarm() {
        return low_battery_alarm;
    }

    public void setLowBatteryAlarm(boolean low_battery_alarm) {
        this.low_battery_alarm = low_battery_alarm;
    }

    public boolean isMovingStart() {
        return moving_start;
    }

    public void setMovingStart(boolean moving_start) {
        this.moving_start = moving_start;
    }

    public boolean isMovingStop() {
        return moving_stop;
    }

    public void setMovingStop(boolean moving_stop) {
        this.moving_stop = moving_stop;
    }

    public boolean isShakingAlarm() {
        return shaking_alarm;
    }

    public void setShakingAlarm(boolean shaking_alarm) {
        this.shaking_alarm = shaking_alarm;
    }

    public boolean isRightKey() {
        return right_key;
    }

    public void setRightKey(boolean right_key) {
        this.right_key = right_key;
    }

    public boolean isLeftKey() {
        return left_key;
    }

    public void setLeftKey(boolean left_key) {
        this.left_key = left_key;
    }

    public boolean isSosKey() {
        return sos_key;
    }

    public void setSosKey(boolean sos_key) {
        this.sos_key = sos_key;
    }

    public String getSpeedUnit() {
        return speedUnit;
    }

    public void setSpeedUnit(String speedUnit) {
        this.speedUnit = speedUnit;
    }

}
