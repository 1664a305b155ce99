/*
 * The constant names are the values sent, so they stay lowercase.
 */
package com.telleza.api.model;

/**
 * A place, or an event bound to dates and times.
 */
public enum PlaceType {
    place,
    event
}
