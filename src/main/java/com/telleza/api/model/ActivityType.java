/*
 * The constant names are the wire values, so renaming one changes what is sent and what can be
 * read back.
 */
package com.telleza.api.model;

/**
 * Activity types, sent by name.
 */
public enum ActivityType {
    checkin,
    circle_created,
    circle_updated,
    circle_location_mode_changed,
    event_started,
    event_finished,
    help_alert,
    location_mode_changed,
    member_arrives,
    member_leaves,
    member_left,
    member_removed,
    new_member,
    permission_changed,
    place_created,
    place_updated,
    place_removed,
    user_arrives,
    user_leaves,
    vehicle_added,
    vehicle_removed
}
