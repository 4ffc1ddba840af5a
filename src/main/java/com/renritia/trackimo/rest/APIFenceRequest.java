package com.renritia.trackimo.rest;

/**
 * Request body for create_fence, edit_fence and delete_fence. Field names are the JSON keys.
 * lat1/long1 is the south-west corner and lat2/long2 the north-east corner.
 */
public class APIFenceRequest {
	// Every field starts null, so Gson sends only the values set for a call.
	private String device_id = null;
	private String alarm_id = null;
	private String name = null;
	private String lat1 = null;
	private String long1 = null;
	private String lat2 = null;
	private String long2 = null;
	private Integer direction = null;
	
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	public void setAlarm_id(String alarm_id) {
		this.alarm_id = alarm_id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setLat1(String lat1) {
		this.lat1 = lat1;
	}
	public void setLong1(String long1) {
		this.long1 = long1;
	}
	public void setLat2(String lat2) {
		this.lat2 = lat2;
	}
	public void setLong2(String long2) {
		this.long2 = long2;
	}
	public void setDirection(Integer direction) {
		this.direction = direction;
	}
}
