/*
 * Bundles one reply for the circles screen and is read only through getters. Circles, users and
 * members come as flat lists, and recentActivities holds activity lists under Long keys, so
 * callers join the pieces by id themselves. None of the fields has an initializer, so any list or
 * map absent from the reply stays null.
 */
package com.telleza.api.model.view;

import com.telleza.api.model.Activity;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.Member;
import com.telleza.api.model.User;

import java.util.List;
import java.util.Map;

/**
 * Everything the circles screen shows: the user's circles with their recent activities, and the
 * circles, users, members and invitations they relate to.
 */
public class CirclesView {

    private List<Circle> circles;

    private Map<Long, List<Activity>> recentActivities;

    private List<Circle> relatedCircles;

    private List<User> relatedUsers;

    private List<Member> members;

    private List<Invitation> invitations;

    public List<Circle> getCircles() {
        return circles;
    }

    public Map<Long, List<Activity>> getRecentActivities() {
        return recentActivities;
    }

    public List<Circle> getRelatedCircles() {
        return relatedCircles;
    }

    public List<User> getRelatedUsers() {
        return relatedUsers;
    }

    public List<Member> getMembers() {
        return members;
    }

    public List<Invitation> getInvitations() {
        return invitations;
    }
}
