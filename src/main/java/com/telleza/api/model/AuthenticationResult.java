/*
 * Has getters only: callers read the token and the user from the parsed reply and do not set them.
 */
package com.telleza.api.model;

/**
 * Reply of the login: the token to send with the next requests and the logged user.
 */
public class AuthenticationResult {

    private String token;

    private User user;

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }
}
