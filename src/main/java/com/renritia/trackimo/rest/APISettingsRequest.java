/*
 * Request body shared by the device settings endpoints: button alarms, tracking mode, icon, low
 * battery, moving start, speed limit, user preferences and the settings batch. Retrofit's default
 * Gson converter is used, so field names become the JSON keys and null fields are left out of the
 * body. Every field starts null, and a caller sets only the fields an endpoint needs; unset fields
 * are not sent.
 */
package com.renritia.trackimo.rest;

import com.renritia.trackimo.models.Preferences;

public class APISettingsRequest {
	private String device_id = null;
	private Boolean enable = null;
	private Boolean speed_limit_alarm = null;
	private Integer speed_limit_alarm_value = null;
	private Boolean left_key = null;
	private Boolean right_key = null;
	private Boolean sos_key = null;
	private Preferences preferences = null;
	private String tracking_mode = null;
	private String icon_id = null;
	private Boolean low_battery_alarm = null;
	private Boolean moving_start = null;
	private String device_name = null;
	private String speed_unit = null;
	
	public String getDevice_id() {
		return device_id;
	}
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	public Boolean getEnable() {
		return enable;
	}
	public void setEnable(Boolean enable) {
		this.enable = enable;
	}
	/**
	 * The accessor is camel case but the field, and so the JSON key, is speed_limit_alarm_value.
	 */
	public Integer getSpeedLimitAlarmValue() {
		return speed_limit_alarm_value;
	}
	public void setSpeedLimitAlarmValue(Integer speed_limit_alarm_value) {
		this.speed_limit_alarm_value = speed_limit_alarm_value;
	}
	public Boolean getLeft_key() {
		return left_key;
	}
	public void setLeft_key(Boolean left_key) {
		this.left_key = left_key;
	}
	public Boolean getRight_key() {
		return right_key;
	}
	public void setRight_key(Boolean right_key) {
		this.right_key = right_key;
	}
	public Boolean getSos_key() {
		return sos_key;
	}
	public void setSos_key(Boolean sos_key) {
		this.sos_key = sos_key;
	}
	public Preferences getPreferences() {
		return preferences;
	}
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}
	public String getTracking_mode() {
		return tracking_mode;
	}
	public void setTracking_mode(String tracking_mode) {
		this.tracking_mode = tracking_mode;
	}
	public String getIcon_id() {
		return icon_id;
	}
	public void setIcon_id(String icon_id) {
		this.icon_id = icon_id;
	}
	/**
	 * These accessors read and write low_battery_alarm, and that field name is the key sent, not
	 * low_battery.
	 */
	public Boolean getLow_battery() {
		return low_battery_alarm;
	}
	public void setLow_battery(Boolean low_battery) {
		this.low_battery_alarm = low_battery;
	}
	public Boolean getMoving_start() {
		return moving_start;
	}
	public void setMoving_start(Boolean moving_start) {
		this.moving_start = moving_start;
	}
	public String getDevice_name() {
		return device_name;
	}
	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}
	/**
	 * The boolean switch is sent as speed_limit_alarm; its threshold travels separately in
	 * speed_limit_alarm_value.
	 */
	public Boolean getSpeedLimitAlarm() {
		return speed_limit_alarm;
	}
	public void setSpeedLimitAlarm(Boolean speed_limit_alarm) {
		this.speed_limit_alarm = speed_limit_alarm;
	}
	/**
	 * Sent as speed_unit; nothing here checks which unit strings are accepted.
	 */
	public String getSpeedUnit() {
		return speed_unit;
	}
	public void setSpeedUnit(String speed_unit) {
		this.speed_unit = speed_unit;
	}
}
