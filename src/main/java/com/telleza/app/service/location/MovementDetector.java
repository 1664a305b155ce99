/*
 * Keeps the last five accepted fixes in a ring buffer and reports movement when any of them has a
 * speed of at least 1.3.
 */
package com.telleza.app.service.location;

import android.location.Location;

import com.telleza.app.util.LocationHelper;

public class MovementDetector {

    private boolean moving;
    private int index;
    private Location[] recentLocations;

    public MovementDetector() {
        recentLocations = new Location[5];
        index = 0;
    }

    public boolean addLocation(Location location) {
        if (!location.hasSpeed()) {
            // The previous slot wraps around: index 0 reads slot 4, which stays null until the
            // buffer has filled.
            int lastLocationIndex = index - 1 >= 0 ? index - 1 : recentLocations.length - 1;
            location.setSpeed(LocationHelper.computeSpeed(location, recentLocations[lastLocationIndex]));
        }
        // Locations faster than 124 are rejected and not stored
        if (!(location.getSpeed() > 124)) {
            recentLocations[index] = location;
            index++;
            if (index >= recentLocations.length) {
                index = 0;
            }
            // Recomputed over all stored fixes on each accepted one. A rejected fix leaves both
            // the flag and the buffer unchanged.
            moving = false;
            for (Location recentLocation : recentLocations) {
                if (recentLocation != null && recentLocation.getSpeed() >= 1.3f) {
                    moving = true;
                    break;
                }
            }
            return true;
        }
        return false;
    }

    public boolean isMoving() {
        return moving;
    }
}
