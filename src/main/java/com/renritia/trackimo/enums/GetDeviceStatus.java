package com.renritia.trackimo.enums;

/**
 * Plain enum of four request states, carrying no extra data.
 */
public enum GetDeviceStatus {
    NO_REQUEST, REQUEST_SENT, REQUEST_FAILED, REQUEST_SUCCESS
}
