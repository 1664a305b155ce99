/*
 * Carries the app version, the device identity, a nested DeviceStatus and two service-running
 * flags. Every field has only a setter, so the object is filled and then serialized for sending.
 * Fields left unset stay at Java defaults: false for the flags, 0 for the SDK level, and null for
 * the strings and status.
 */
package com.telleza.api.model;

/**
 * App and device report sent on the server's request.
 */
public class AppStatus {

    private String version;

    private int deviceSdk;

    private String deviceManufacturer;

    private String deviceModel;

    private DeviceStatus deviceStatus;

    private boolean serviceRunning;

    private boolean locationServiceRunning;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDeviceSdk(int deviceSdk) {
        this.deviceSdk = deviceSdk;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setServiceRunning(boolean serviceRunning) {
        this.serviceRunning = serviceRunning;
    }

    public void setLocationServiceRunning(boolean locationServiceRunning) {
        this.locationServiceRunning = locationServiceRunning;
    }
}
