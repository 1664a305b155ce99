/*
 * Bundles the data a background service reads, with fields set only by reflection; each getter
 * returns the list it holds, so callers share that list.
 */
package com.telleza.api.model.view;

import com.telleza.api.model.Circle;
import com.telleza.api.model.Place;
import com.telleza.api.model.User;

import java.util.List;

/**
 * What the background service needs: the user's circles, their places and the user's followers.
 */
public class ServiceView {

    private List<Circle> circles;

    private List<Place> places;

    private List<User> followers;

    public List<Circle> getCircles() {
        return circles;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public List<User> getFollowers() {
        return followers;
    }
}
