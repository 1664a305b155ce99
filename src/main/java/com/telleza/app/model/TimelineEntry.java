/*
 * Combines a user, member or vehicle with its latest positions and activity into one timeline row.
 * Rows sort newest first by whichever of those two dates is later. Equality and hash follow the
 * member when there is one, otherwise the vehicle, so at least one of the two must be set. The
 * type of the other object is not checked, so an entry with a member compared against a
 * vehicle-only entry compares the member with null.
 */
package com.telleza.app.model;

import com.telleza.api.model.Activity;
import com.telleza.api.model.Member;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;

import java.util.Date;

public class TimelineEntry implements Comparable {

    private User user;
    private Member member;
    private Vehicle vehicle;
    private Positions positions;
    private Activity activity;

    @Override
    public int compareTo(Object other) {
        return compareByDate((TimelineEntry) other);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Positions getPositions() {
        return positions;
    }

    public void setPositions(Positions positions) {
        this.positions = positions;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimelineEntry that = (TimelineEntry) o;

        return member != null ? member.equals(that.getMember()) : vehicle.equals(that.getVehicle());

    }

    @Override
    public int hashCode() {
        // For any nonzero equal hash, the factors 2 and 3 give member entries and vehicle entries
        // different values; for example 5 becomes 10 or 15.
        return member != null ? member.hashCode() * 2 : vehicle.hashCode() * 3;
    }

    public int compareByDate(TimelineEntry b) {
        Date dateA = getLatestDate(this);
        Date dateB = getLatestDate(b);

        // Later dates come first, entries with no date at all go last, and two undated entries tie
        // at 0.
        int result = isDatesComparable(dateA, dateB) ? dateA.compareTo(dateB) : dateA != null ? 1 : dateB != null ? -1 : 0;

        return result * -1; // Reverse order for descending result
    }

    private static boolean isDatesComparable(Date dateA, Date dateB) {
        return dateA != null && dateB != null;
    }

    private static Date getLatestDate(TimelineEntry timelineEntry) {
        Date date = null;

        if (timelineEntry != null) {
            if (timelineEntry.getPositions() != null && timelineEntry.getActivity() != null) {
                // When both dates exist the later one wins. On a tie after() is false, so the
                // activity date is used, which is the same instant.
                date = timelineEntry.getPositions().getDate().after(timelineEntry.getActivity().getOccurrenceDate())
                        ? timelineEntry.getPositions().getDate()
                        : timelineEntry.getActivity().getOccurrenceDate();
            } else if (timelineEntry.getPositions() != null) {
                date = timelineEntry.getPositions().getDate();
            } else if (timelineEntry.getActivity() != null) {
                date = timelineEntry.getActivity().getOccurrenceDate();
            }
        }

        return date;
    }
}
