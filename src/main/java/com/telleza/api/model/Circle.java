/*
 * Describes a circle with its name, owner, avatar and location-sharing mode; only the name and the
 * mode have setters. Location mode values are anytime or places_only.
 */
package com.telleza.api.model;

import java.io.Serializable;

/**
 * A circle. Equality and hash use only the id; one without an id equals only itself.
 */
public class Circle implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private LocationMode locationMode;

    private Long ownerId;

    private String avatar;

    public Circle() {
    }

    /**
     * Builds a key-only circle: with the name and the mode still null, it can still find the full
     * circle in a list or set, because equality and hash look at nothing but the id.
     */
    public Circle(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public String getAvatar() {
        return avatar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Circle circle = (Circle) o;

        return id != null && id.equals(circle.id);
    }

    @Override
    public int hashCode() {
        // Every id-less circle hashes to 0, which stays consistent with equals because such a
        // circle equals only itself.
        return id != null ? id.hashCode() : 0;
    }
}
