/*
 * One entry of a circle's place list, set only by reflection; CircleActivity caches the place
 * first and then the member ids under that place.
 */
package com.telleza.api.model.view;

import com.telleza.api.model.Place;

import java.io.Serializable;
import java.util.List;

/**
 * A place of a circle with the ids of the members inside it.
 */
public class PlacesViewItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Place place;

    private List<Long> membersWithin;

    public Place getPlace() {
        return place;
    }

    public List<Long> getMembersWithin() {
        return membersWithin;
    }
}
