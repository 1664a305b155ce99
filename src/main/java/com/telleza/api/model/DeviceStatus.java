/*
 * A write-only holder; the battery level is an Integer, so it may be left null, unlike the
 * location boolean, which defaults to false.
 */
package com.telleza.api.model;

/**
 * Device state sent with the login and on status updates.
 */
public class DeviceStatus {

    private String language;

    private boolean locationEnabled;

    private Integer batteryLevel;

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
