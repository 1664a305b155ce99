/*
 * The constant names double as the wire values, so they stay lowercase.
 */
package com.telleza.api.model;

/**
 * Location sharing mode of a circle or a member.
 */
public enum LocationMode {
    anytime,
    places_only
}
