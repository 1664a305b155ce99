/*
 * Describes an invitation: the circle it is for, the user it concerns, and the contact details of
 * the invited guests. It has getters only. Its id is a String, unlike the Long ids of the other
 * models, so any lookup by id must use the string form.
 */
package com.telleza.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * An invitation to join a circle. Its id is a string. Equality and hash use only the id; one
 * without an id equals only itself.
 */
public class Invitation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private Long circleId;

    private Long userId;

    private List<GuestInformation> guestsInformation;

    public String getId() {
        return id;
    }

    public Long getCircleId() {
        return circleId;
    }

    public Long getUserId() {
        return userId;
    }

    public List<GuestInformation> getGuestsInformation() {
        return guestsInformation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Invitation that = (Invitation) o;

        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
