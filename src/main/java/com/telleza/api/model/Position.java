/*
 * Holds a latitude and longitude, plus the provider name and accuracy when built from a location
 * fix. The coordinates are boxed and may be null. Two fixes at the same point from different
 * providers, or with different accuracy, are equal.
 */
package com.telleza.api.model;

import java.io.Serializable;

/**
 * A geographic position. Equality uses the latitude and longitude only.
 */
public class Position implements Serializable {

    private static final long serialVersionUID = 1L;

    private String provider;

    private Double latitude;

    private Double longitude;

    private Float accuracy;

    public Position(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The primitive arguments are boxed, so positions built here never have null coordinates.
     */
    public Position(String provider, double latitude, double longitude, float accuracy) {
        this(latitude, longitude);
        this.provider = provider;
        this.accuracy = accuracy;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Position position = (Position) o;

        // Double.equals compares bit patterns, so 0.0 and -0.0 differ, while NaN equals NaN.
        return (latitude != null ? latitude.equals(position.latitude) : position.latitude == null)
                && (longitude != null ? longitude.equals(position.longitude) : position.longitude == null);
    }

    @Override
    public int hashCode() {
        int result = latitude != null ? latitude.hashCode() : 0;
        // Combines the two hashes with the usual multiplier of 31; a null coordinate contributes
        // 0.
        return 31 * result + (longitude != null ? longitude.hashCode() : 0);
    }
}
