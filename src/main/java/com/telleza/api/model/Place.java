/*
 * Models a circle place or, when its type is event, an event with a date range, a time window,
 * weekday recurrence flags and a timezone name. The coordinates are boxed, so an unset position is
 * null rather than 0.0; getPosition relies on this, and setPosition writes both coordinates at
 * once. The copy constructor gives an editable duplicate whose dates and times are separate
 * objects, so editing one leaves the other untouched.
 */
package com.telleza.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A place of a circle, or an event when its type says so. Equality and hash use only the id; one
 * without an id equals only itself.
 */
public class Place implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long circleId;

    private String name;

    private PlaceType type;

    private Double latitude;

    private Double longitude;

    private Float radius;

    private String avatar;

    private Date startDate;

    private Date endDate;

    private Time startTime;

    private Time endTime;

    /**
     * The seven weekday flags beside it are plain booleans that start false; the copy constructor
     * carries all of them over.
     */
    private boolean recurringEvent;

    private boolean everySunday;

    private boolean everyMonday;

    private boolean everyTuesday;

    private boolean everyWednesday;

    private boolean everyThursday;

    private boolean everyFriday;

    private boolean everySaturday;

    /**
     * A time-zone name string with a setter but no getter in this class; the copy constructor
     * keeps it.
     */
    private String timezone;

    public Place() {
    }

    /**
     * Builds an id-only place, which is enough to find the full place in a collection, since
     * equality looks only at the id.
     */
    public Place(Long id) {
        this.id = id;
    }

    /**
     * Copies every field; the dates and times are copied too, so the copy can be edited apart.
     */
    public Place(Place place) {
        // Long, String, Double, Float and the enum are immutable, so these values are shared with
        // the source without making copies.
        id = place.id;
        circleId = place.circleId;
        name = place.name;
        type = place.type;
        latitude = place.latitude;
        longitude = place.longitude;
        radius = place.radius;
        avatar = place.avatar;
        // Date is mutable, so a new Date with the same millisecond value is made; without it,
        // setTime on the copy's date would also move the source's date.
        startDate = place.startDate != null ? new Date(place.startDate.getTime()) : null;
        endDate = place.endDate != null ? new Date(place.endDate.getTime()) : null;
        // Time is rebuilt from its hour, minute and second rather than shared, and a null time
        // stays null.
        startTime = place.startTime != null ? new Time(place.startTime.getHour(), place.startTime.getMinute(), place.startTime.getSecond()) : null;
        endTime = place.endTime != null ? new Time(place.endTime.getHour(), place.endTime.getMinute(), place.endTime.getSecond()) : null;
        recurringEvent = place.recurringEvent;
        everySunday = place.everySunday;
        everyMonday = place.everyMonday;
        everyTuesday = place.everyTuesday;
        everyWednesday = place.everyWednesday;
        everyThursday = place.everyThursday;
        everyFriday = place.everyFriday;
        everySaturday = place.everySaturday;
        timezone = place.timezone;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCircleId() {
        return circleId;
    }

    public void setCircleId(Long circleId) {
        this.circleId = circleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PlaceType getType() {
        return type;
    }

    public void setType(PlaceType type) {
        this.type = type;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getRadius() {
        return radius;
    }

    public void setRadius(Float radius) {
        this.radius = radius;
    }

    /**
     * A new Position from the latitude and longitude, or null while either is unset.
     */
    public Position getPosition() {
        // Makes a new object on each call. For example, latitude 48.8 with longitude still null
        // gives null rather than a half-filled Position.
        return latitude != null && longitude != null ? new Position(latitude, longitude) : null;
    }

    /**
     * Takes both coordinates from the argument, nulls included; a null position throws
     * NullPointerException.
     */
    public void setPosition(Position position) {
        this.latitude = position.getLatitude();
        this.longitude = position.getLongitude();
    }

    public String getAvatar() {
        return avatar;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Stores the given Date itself, not a copy, so later changes to the caller's Date show up here
     * too.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Time getStartTime() {
        return startTime;
    }

    /**
     * Stores the given Time object as it is; only the copy constructor makes a separate one.
     */
    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public Time getEndTime() {
        return endTime;
    }

    public void setEndTime(Time endTime) {
        this.endTime = endTime;
    }

    public boolean isRecurringEvent() {
        return recurringEvent;
    }

    /**
     * Only flips the flag; the weekday flags keep their values when recurrence is turned off.
     */
    public void setRecurringEvent(boolean recurringEvent) {
        this.recurringEvent = recurringEvent;
    }

    public boolean isEverySunday() {
        return everySunday;
    }

    public void setEverySunday(boolean everySunday) {
        this.everySunday = everySunday;
    }

    public boolean isEveryMonday() {
        return everyMonday;
    }

    public void setEveryMonday(boolean everyMonday) {
        this.everyMonday = everyMonday;
    }

    public boolean isEveryTuesday() {
        return everyTuesday;
    }

    public void setEveryTuesday(boolean everyTuesday) {
        this.everyTuesday = everyTuesday;
    }

    public boolean isEveryWednesday() {
        return everyWednesday;
    }

    public void setEveryWednesday(boolean everyWednesday) {
        this.everyWednesday = everyWednesday;
    }

    public boolean isEveryThursday() {
        return everyThursday;
    }

    public void setEveryThursday(boolean everyThursday) {
        this.everyThursday = everyThursday;
    }

    public boolean isEveryFriday() {
        return everyFriday;
    }

    public void setEveryFriday(boolean everyFriday) {
        this.everyFriday = everyFriday;
    }

    public boolean isEverySaturday() {
        return everySaturday;
    }

    public void setEverySaturday(boolean everySaturday) {
        this.everySaturday = everySaturday;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Place place = (Place) o;

        return id != null && id.equals(place.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
