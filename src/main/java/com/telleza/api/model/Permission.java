/*
 * The lowercase constant names are the values exchanged by name.
 */
package com.telleza.api.model;

/**
 * Permission of a member in its circle.
 */
public enum Permission {
    owner,
    admin,
    user
}
