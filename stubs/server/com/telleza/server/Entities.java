// Stand-in for the app's API server: the records it keeps in memory. Public fields are the JSON
// fields (snake_case on the wire, dates as epoch millis, enums by name); transient ones stay inside.
package com.telleza.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The entities the stand-in server stores and answers with. Tests read them through ApiServer's
 * accessors.
 */
public final class Entities {

  private Entities() {
  }

  public static class User {
    public Long id;
    public String firstName;
    public String lastName;
    public String name;
    public String email;
    public String phone;
    public String avatar;
    public String language;
    public Integer batteryLevel;
    public Boolean locationEnabled;
    public boolean online;
    public boolean premium;
    public boolean logged;
    transient String password;
    transient String pushToken;
  }

  public static class Circle {
    public Long id;
    public String name;
    public String locationMode;
    public Long ownerId;
    public String avatar;
  }

  public static class Member {
    public Long id;
    public Long circleId;
    public Long userId;
    public Long vehicleId;
    public String permission;
    public String locationMode;
  }

  public static class Place {
    public Long id;
    public Long circleId;
    public String name;
    public String type;
    public Double latitude;
    public Double longitude;
    public Float radius;
    public String avatar;
    public Long startDate;
    public Long endDate;
    public String startTime;
    public String endTime;
    public Boolean recurringEvent;
    public Boolean everySunday;
    public Boolean everyMonday;
    public Boolean everyTuesday;
    public Boolean everyWednesday;
    public Boolean everyThursday;
    public Boolean everyFriday;
    public Boolean everySaturday;
    public String timezone;
  }

  public static class Activity {
    public Long id;
    public String type;
    public Long circleId;
    public Long userId;
    public Long vehicleId;
    public Long placeId;
    public Long relatedId;
    public Long occurrenceDate;
    public Map<String, String> parameters;
  }

  public static class Position {
    public String provider;
    public Double latitude;
    public Double longitude;
    public Float accuracy;
  }

  public static class Positions {
    public Long id;
    public Position current;
    public Long date;
  }

  public static class LocationHistory {
    public double latitude;
    public double longitude;
    public Long registrationDate;
  }

  public static class Vehicle {
    public Long id;
    public String name;
    public Long ownerId;
    public String connectionId;
    public String avatar;
  }

  public static class ChatMessage {
    public Long id;
    public Long circleId;
    public Long userId;
    public String text;
    public Long sendDate;
    public String status;
  }

  public static class GuestInformation {
    public String type;
    public String value;
  }

  public static class Invitation {
    public String id;
    public Long circleId;
    public Long userId;
    public List<GuestInformation> guestsInformation = new ArrayList<>();
    /** pending, accepted or refused. */
    public transient String state = "pending";
  }
}
