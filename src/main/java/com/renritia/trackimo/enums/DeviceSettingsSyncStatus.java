/*
 * Plain enum of four constants; it has no fields or methods.
 */
package com.renritia.trackimo.enums;

public enum DeviceSettingsSyncStatus {
    SYNC, SUCCESS, ERROR, DONE
}
