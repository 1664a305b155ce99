/*
 * Has only getters, and type is a plain string, so nothing here checks that it is phone or email.
 */
package com.telleza.api.model;

import java.io.Serializable;

/**
 * One way to reach an invited guest: type "phone" or "email" and its value.
 */
public class GuestInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    private String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
