/*
 * Links one circle to a user or a vehicle, with that member's permission and location mode, which
 * are the two fields callers may change. The kind of member follows from which id is set.
 * isUserMember and isVehicleMember test userId and vehicleId for null separately, so both can be
 * true, or both false, if the data sets both ids or neither.
 */
package com.telleza.api.model;

import java.io.Serializable;

/**
 * A user or a vehicle in a circle. Equality and hash use only the id; one without an id equals
 * only itself.
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long circleId;

    private Long userId;

    private Long vehicleId;

    private Permission permission;

    private LocationMode locationMode;

    public Long getId() {
        return id;
    }

    public Long getCircleId() {
        return circleId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public boolean isUserMember() {
        return userId != null;
    }

    public boolean isVehicleMember() {
        return vehicleId != null;
    }

    public Permission getPermission() {
        return permission;
    }

    /**
     * Changes only this local copy; the possible values are owner, admin or user.
     */
    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Member member = (Member) o;

        return id != null && id.equals(member.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
