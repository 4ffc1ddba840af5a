package com.renritia.trackimo.rest;

/**
 * Request body shared by the account, device, notification and history endpoints. Field names
 * are the JSON keys. from_date and to_date are in seconds.
 */
public class APIGeneralRequest {
	// Every field starts null, so Gson sends only the values set for a call.
	private String email = null;
	private String password = null;
	private String device_id = null;
	private String user_id = null;
	private String token = null;
	private String os = null;
	private String notification = null;
	private String notification_id = null;
	private Integer beep_period = null;
	private Integer beep_type = null;
	private String from_date = null;
	private String to_date = null;
	
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public void setNotification(String notification) {
		this.notification = notification;
	}
	public void setNotification_id(String notification_id) {
		this.notification_id = notification_id;
	}
	public void setBeep_period(Integer beep_period) {
		this.beep_period = beep_period;
	}
	public void setBeep_type(Integer beep_type) {
		this.beep_type = beep_type;
	}
	public void setFrom_date(String from_date) {
		this.from_date = from_date;
	}
	public void setTo_date(String to_date) {
		this.to_date = to_date;
	}
}
