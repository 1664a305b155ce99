/*
 * One entry of a circle's member list. Its fields are set only by reflection, since it has no
 * constructor or setters. CircleActivity caches each part and stores the positions against the
 * user when there is one and against the vehicle otherwise.
 */
package com.telleza.api.model.view;

import com.telleza.api.model.Activity;
import com.telleza.api.model.Member;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;

import java.io.Serializable;

/**
 * A member of a circle with its user or vehicle, its positions and its last activity.
 */
public class MembersViewItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null on a vehicle entry; CircleActivity reads a null user to mean the entry is a vehicle.
     */
    private User user;

    private Vehicle vehicle;

    private Member member;

    private Positions positions;

    private Activity activity;

    public User getUser() {
        return user;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Member getMember() {
        return member;
    }

    public Positions getPositions() {
        return positions;
    }

    public Activity getActivity() {
        return activity;
    }
}
