/*
 * Holds the reply to the circle edit view request, which EditCircleActivity caches with putUsers
 * and putMembers before it refreshes its member list.
 */
package com.telleza.api.model.view;

import com.telleza.api.model.Member;
import com.telleza.api.model.User;

import java.util.List;

/**
 * What the circle edition screen needs: the members of the circle and their users.
 */
public class EditCircleView {

    private List<User> users;

    private List<Member> members;

    public List<User> getUsers() {
        return users;
    }

    public List<Member> getMembers() {
        return members;
    }
}
