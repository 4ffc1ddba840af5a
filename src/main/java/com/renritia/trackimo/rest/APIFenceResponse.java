/*
 * Holds the alarm id that the fence create and edit calls return as their model.
 */
package com.renritia.trackimo.rest;

public class APIFenceResponse {

	private Integer alarm_id = null;

	public Integer getAlarm_id() {
		return alarm_id;
	}

	public void setAlarm_id(Integer alarm_id) {
		this.alarm_id = alarm_id;
	}
}
