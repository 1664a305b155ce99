package com.telleza.app.circle;

import com.telleza.app.activity.CircleActivity;

import org.junit.Test;

public class MembersTest extends CircleFlow {

    @Test
    public void explore() throws Exception {
        twoUsersInOneCircle();
        CircleActivity circle = openCircle();
        System.out.println(screen(circle));
        tab(circle, 2);
        System.out.println(screen(circle));
    }
}
