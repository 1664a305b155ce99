/*
 * Holds one circle event as read from the server: its type, the circle, user, vehicle and place
 * ids it touches, when it happened, and free-form string parameters. Callers filter by type with
 * isOneOf, read the place name from the parameters, sort lists by the natural order and
 * deduplicate by id.
 */
package com.telleza.api.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Something that happened in a circle. The natural order is newest first, activities without a
 * date last. Equality and hash use only the id; one without an id equals only itself.
 */
public class Activity implements Serializable, Comparable<Activity> {

    private static final long serialVersionUID = 1L;

    private Long id;

    private ActivityType type;

    private Long circleId;

    private Long userId;

    private Long vehicleId;

    private Long placeId;

    /**
     * The user the activity is about, e.g. the one whose permission changed.
     */
    private Long relatedId;

    private Date occurrenceDate;

    private Map<String, String> parameters;

    public Long getId() {
        return id;
    }

    public ActivityType getType() {
        return type;
    }

    public Long getCircleId() {
        return circleId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public Long getPlaceId() {
        return placeId;
    }

    public Long getRelatedId() {
        return relatedId;
    }

    public Date getOccurrenceDate() {
        return occurrenceDate;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public boolean isOneOf(ActivityType... types) {
        return isOneOf(Arrays.asList(types));
    }

    public boolean isOneOf(Collection<ActivityType> types) {
        // Matches on enum identity through contains, so an activity whose type is null matches
        // only when the collection itself holds null.
        return types.contains(type);
    }

    /**
     * Returns the same field as getPlaceId; the place name, by contrast, comes from the
     * parameters.
     */
    public Long findPlaceId() {
        return placeId;
    }

    /**
     * The place name kept in the parameters, or null.
     */
    public String findPlaceName() {
        return parameters != null ? parameters.get("place_name") : null;
    }

    @Override
    public int compareTo(Activity other) {
        if (occurrenceDate == null || other.occurrenceDate == null) {
            // When a date is missing, the dated activity sorts first: this dated and other not
            // gives -1, the reverse gives 1, and both missing gives 0.
            return occurrenceDate != null ? -1 : other.occurrenceDate != null ? 1 : 0;
        }
        // The arguments are swapped so that newer sorts first: this at time 200 against other at
        // time 100 gives a negative result.
        return other.occurrenceDate.compareTo(occurrenceDate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Activity activity = (Activity) o;

        return id != null && id.equals(activity.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
