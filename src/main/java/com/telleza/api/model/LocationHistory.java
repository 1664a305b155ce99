/*
 * One point of a location trail. Latitude and longitude are primitive doubles, so a missing value
 * reads as 0.0 rather than null, unlike Position.
 */
package com.telleza.api.model;

import java.util.Date;

/**
 * A position registered in a member's location history.
 */
public class LocationHistory {

    private double latitude;

    private double longitude;

    private Date registrationDate;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }
}
