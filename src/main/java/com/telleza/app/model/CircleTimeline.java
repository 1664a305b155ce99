/*
 * Groups a circle with its activities and sorts groups newest first by the occurrence date of each
 * list's first element. Equality and hash use only the circle, so the circle must be set before
 * either is called.
 */
package com.telleza.app.model;

import com.telleza.api.model.Activity;
import com.telleza.api.model.Circle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CircleTimeline implements Comparable {

    private Circle circle;
    private List<Activity> activities = new ArrayList<>();

    @Override
    public int compareTo(Object other) {
        return compareByDate((CircleTimeline) other);
    }

    public Circle getCircle() {
        return circle;
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CircleTimeline that = (CircleTimeline) o;

        return circle.equals(that.getCircle());

    }

    @Override
    public int hashCode() {
        return this.circle.hashCode();
    }

    public int compareByDate(CircleTimeline b) {
        Date dateA = getFirstActivityDate(this);
        Date dateB = getFirstActivityDate(b);

        // Worked cases: if A's date is later than B's, compareTo gives 1, flipped to -1, so A
        // sorts first. A dated timeline against an undated one also gives 1 flipped to -1, so
        // dated ones come first. Two undated timelines tie at 0.
        int result = isDatesComparable(dateA, dateB) ? dateA.compareTo(dateB) : dateA != null ? 1 : dateB != null ? -1 : 0;

        return result * -1; // Reverse order for descending result
    }

    private static boolean isDatesComparable(Date dateA, Date dateB) {
        return dateA != null && dateB != null;
    }

    private static Date getFirstActivityDate(CircleTimeline timeline) {
        // Uses element 0 as stored, without searching the list for the earliest or latest date. A
        // null timeline or an empty list yields null.
        return timeline != null && !timeline.getActivities().isEmpty() ? timeline.getActivities().get(0).getOccurrenceDate() : null;
    }
}
