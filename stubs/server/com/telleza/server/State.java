// Stand-in for the app's API server: the in-memory store and the rules shared by the endpoints
// (membership, permissions, activities and their pushes, who is inside a place).
package com.telleza.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Everything the server knows. Callers hold its lock.
 */
final class State {
  static final int PAGE = 20;

  final Gson gson = new GsonBuilder()
      .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
      .disableHtmlEscaping()
      .create();
  final String baseUrl;
  private long ids;
  int latestVersion;

  final Map<Long, Entities.User> users = new LinkedHashMap<>();
  final Map<String, Long> tokens = new HashMap<>();
  final Map<Long, Entities.Circle> circles = new LinkedHashMap<>();
  final Map<Long, Entities.Member> members = new LinkedHashMap<>();
  final Map<Long, Entities.Place> places = new LinkedHashMap<>();
  final List<Entities.Activity> activities = new ArrayList<>();
  final List<Entities.ChatMessage> chat = new ArrayList<>();
  final Map<String, Entities.Invitation> invitations = new LinkedHashMap<>();
  final Map<Long, Entities.Vehicle> vehicles = new LinkedHashMap<>();
  final Map<String, List<Entities.Vehicle>> vehicleAccounts = new HashMap<>();
  /** Last positions and history by "u<id>" (user) or "v<id>" (vehicle). */
  final Map<String, Entities.Positions> positions = new HashMap<>();
  final Map<String, List<Entities.LocationHistory>> history = new HashMap<>();
  final Map<Long, Set<Long>> followers = new HashMap<>();
  final Map<Long, Set<Long>> followRequests = new HashMap<>();
  final Map<Long, Set<Long>> vehicleFollowers = new HashMap<>();
  /** Located user id -> requesting user id -> circle id. */
  final Map<Long, Map<Long, Long>> locationRequests = new HashMap<>();
  final Map<Long, List<Map<String, String>>> pushes = new HashMap<>();
  final Map<String, List<String>> outbox = new HashMap<>();
  final Map<String, String> purchases = new HashMap<>();
  final Map<String, Long> purchaseOwners = new HashMap<>();
  final Map<String, String> verificationCodes = new HashMap<>();
  final Map<Long, JsonObject> appStatus = new HashMap<>();
  final Map<Long, List<byte[]>> logs = new HashMap<>();
  final Map<String, byte[]> images = new HashMap<>();

  State(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  long nextId() {
    return ++ids;
  }

  static long parseId(String text) throws ApiError {
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      throw new ApiError(404, "request.notFound", "Not an id: " + text);
    }
  }

  static String userKey(long userId) {
    return "u" + userId;
  }

  static String vehicleKey(long vehicleId) {
    return "v" + vehicleId;
  }

  static String memberKey(Entities.Member member) {
    return member.userId != null ? userKey(member.userId) : vehicleKey(member.vehicleId);
  }

  <K> Set<Long> set(Map<K, Set<Long>> map, K key) {
    return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
  }

  // ---------------------------------------------------------------- lookups

  Entities.User userByEmail(String email) {
    for (Entities.User user : users.values()) {
      if (email != null && email.equalsIgnoreCase(user.email)) {
        return user;
      }
    }
    return null;
  }

  Entities.User userByPhone(String phone) {
    for (Entities.User user : users.values()) {
      if (phone != null && phone.equals(user.phone)) {
        return user;
      }
    }
    return null;
  }

  Entities.User userByLogin(String login) {
    Entities.User user = userByEmail(login);
    return user != null ? user : userByPhone(login);
  }

  Entities.User user(long id) throws ApiError {
    Entities.User user = users.get(id);
    if (user == null) {
      throw new ApiError(404, "user.doesNotExists", "No user " + id);
    }
    return user;
  }

  Entities.Circle circle(Long id) throws ApiError {
    Entities.Circle circle = id == null ? null : circles.get(id);
    if (circle == null) {
      throw new ApiError(404, "circle.doesNotExists", "No circle " + id);
    }
    return circle;
  }

  Entities.Place place(long id) throws ApiError {
    Entities.Place place = places.get(id);
    if (place == null) {
      throw new ApiError(404, "place.doesNotExists", "No place " + id);
    }
    return place;
  }

  Entities.Member member(long id) throws ApiError {
    Entities.Member member = members.get(id);
    if (member == null) {
      throw new ApiError(404, "member.doesNotExists", "No member " + id);
    }
    return member;
  }

  Entities.Vehicle vehicle(long id) throws ApiError {
    Entities.Vehicle vehicle = vehicles.get(id);
    if (vehicle == null) {
      throw new ApiError(404, "vehicle.doesNotExists", "No vehicle " + id);
    }
    return vehicle;
  }

  List<Entities.Member> membersOf(long circleId) {
    List<Entities.Member> list = new ArrayList<>();
    for (Entities.Member member : members.values()) {
      if (member.circleId == circleId) {
        list.add(member);
      }
    }
    return list;
  }

  Entities.Member userMember(long circleId, long userId) {
    for (Entities.Member member : membersOf(circleId)) {
      if (member.userId != null && member.userId == userId) {
        return member;
      }
    }
    return null;
  }

  Entities.Member vehicleMember(long circleId, long vehicleId) {
    for (Entities.Member member : membersOf(circleId)) {
      if (member.vehicleId != null && member.vehicleId == vehicleId) {
        return member;
      }
    }
    return null;
  }

  /** The caller's member in the circle; a circle the caller is not in is unknown to it. */
  Entities.Member memberOf(long circleId, Entities.User user) throws ApiError {
    Entities.Member member = userMember(circleId, user.id);
    if (member == null) {
      throw new ApiError(404, "circle.doesNotExists", "Not a member of circle " + circleId);
    }
    return member;
  }

  static boolean canManage(Entities.Member member) {
    return "owner".equals(member.permission) || "admin".equals(member.permission);
  }

  List<Entities.Circle> circlesOf(long userId) {
    List<Entities.Circle> list = new ArrayList<>();
    for (Entities.Member member : members.values()) {
      if (member.userId != null && member.userId == userId) {
        list.add(circles.get(member.circleId));
      }
    }
    return list;
  }

  List<Entities.Place> placesOf(long circleId) {
    List<Entities.Place> list = new ArrayList<>();
    for (Entities.Place place : places.values()) {
      if (place.circleId == circleId) {
        list.add(place);
      }
    }
    return list;
  }

  Set<Long> userIdsOf(long circleId) {
    Set<Long> ids = new LinkedHashSet<>();
    for (Entities.Member member : membersOf(circleId)) {
      if (member.userId != null) {
        ids.add(member.userId);
      }
    }
    return ids;
  }

  /** Users who share a circle with the user, without the user. */
  Set<Long> coMembers(long userId) {
    Set<Long> ids = new LinkedHashSet<>();
    for (Entities.Circle circle : circlesOf(userId)) {
      ids.addAll(userIdsOf(circle.id));
    }
    ids.remove(userId);
    return ids;
  }

  Entities.Member addMember(Entities.Circle circle, Long userId, Long vehicleId, String permission) {
    Entities.Member member = new Entities.Member();
    member.id = nextId();
    member.circleId = circle.id;
    member.userId = userId;
    member.vehicleId = vehicleId;
    member.permission = permission;
    member.locationMode = circle.locationMode;
    members.put(member.id, member);
    return member;
  }

  /** Removes the member and, for a user, the vehicles the user brought into that circle. */
  void removeMember(Entities.Member member) {
    members.remove(member.id);
    if (member.userId != null) {
      for (Entities.Member other : membersOf(member.circleId)) {
        Entities.Vehicle vehicle = other.vehicleId == null ? null : vehicles.get(other.vehicleId);
        if (vehicle != null && member.userId.equals(vehicle.ownerId)) {
          members.remove(other.id);
        }
      }
    }
  }

  void removeCircle(Entities.Circle circle) {
    circles.remove(circle.id);
    members.values().removeIf(m -> m.circleId.equals(circle.id));
    places.values().removeIf(p -> p.circleId.equals(circle.id));
    activities.removeIf(a -> a.circleId.equals(circle.id));
    chat.removeIf(m -> m.circleId.equals(circle.id));
    invitations.values().removeIf(i -> i.circleId.equals(circle.id));
  }

  // ---------------------------------------------------------------- pushes and activities

  void push(long userId, String event, String message) {
    Map<String, String> data = new LinkedHashMap<>();
    data.put("event", event);
    data.put("message", message);
    pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(data);
  }

  void push(long userId, String event, JsonElement message) {
    // toString keeps explicit nulls (e.g. "position": null), which the app's reader needs.
    push(userId, event, message.toString());
  }

  Entities.Activity activity(String type, long circleId, Long userId) {
    Entities.Activity activity = new Entities.Activity();
    activity.id = nextId();
    activity.type = type;
    activity.circleId = circleId;
    activity.userId = userId;
    activity.occurrenceDate = System.currentTimeMillis();
    activity.parameters = new LinkedHashMap<>();
    return activity;
  }

  /** Stores the activity and pushes it to every user in its circle (and the extra users). */
  Entities.Activity emit(Entities.Activity activity, Long... alsoTo) {
    activities.add(activity);
    Set<Long> to = userIdsOf(activity.circleId);
    for (Long id : alsoTo) {
      if (id != null) {
        to.add(id);
      }
    }
    String json = gson.toJson(activity);
    for (Long id : to) {
      push(id, "activity", json);
    }
    return activity;
  }

  /** Newest first, after the item with id {@code before} (when given), at most {@code limit}. */
  <T> List<T> newest(List<T> all, Predicate<T> filter, Long before, int limit) {
    List<T> list = new ArrayList<>();
    for (int i = all.size() - 1; i >= 0 && list.size() < limit; i--) {
      T item = all.get(i);
      if (filter.test(item) && (before == null || idOf(item) < before)) {
        list.add(item);
      }
    }
    return list;
  }

  private static long idOf(Object item) {
    return item instanceof Entities.Activity ? ((Entities.Activity) item).id
        : ((Entities.ChatMessage) item).id;
  }

  /** The activities shown for a member: its own, and for a user those aimed at it. */
  Predicate<Entities.Activity> aboutMember(Entities.Member member) {
    return a -> a.circleId.equals(member.circleId) && (member.userId != null
        ? member.userId.equals(a.userId) || member.userId.equals(a.relatedId)
        : member.vehicleId.equals(a.vehicleId));
  }

  /** A member arriving at or leaving a place: the activities a circle's card tells of. */
  static boolean isPlaceEvent(Entities.Activity a) {
    return a.type.endsWith("_arrives") || a.type.endsWith("_leaves");
  }

  // ---------------------------------------------------------------- positions and places

  String storeImage(byte[] bytes) {
    String name = nextId() + ".jpg";
    images.put(name, bytes);
    return baseUrl + "/images/" + name;
  }

  /** Stores a new last position (and history entry), then records arrivals and departures. */
  Entities.Positions storePosition(String key, long id, Entities.Position position) {
    Entities.Positions before = positions.get(key);
    Entities.Positions now = new Entities.Positions();
    now.id = id;
    now.current = position;
    now.date = System.currentTimeMillis();
    positions.put(key, now);
    Entities.LocationHistory entry = new Entities.LocationHistory();
    entry.latitude = position.latitude;
    entry.longitude = position.longitude;
    entry.registrationDate = now.date;
    history.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);

    for (Entities.Member member : new ArrayList<>(members.values())) {
      if (!memberKey(member).equals(key)) {
        continue;
      }
      for (Entities.Place place : placesOf(member.circleId)) {
        boolean was = before != null && inside(place, before.current);
        boolean is = inside(place, position);
        if (was != is) {
          boolean user = member.userId != null;
          Entities.Activity activity = activity(
              (user ? "user_" : "member_") + (is ? "arrives" : "leaves"), member.circleId,
              member.userId);
          activity.vehicleId = member.vehicleId;
          activity.placeId = place.id;
          activity.parameters.put("place_name", place.name);
          emit(activity);
        }
      }
    }
    return now;
  }

  void moveVehicle(Entities.Vehicle vehicle, double latitude, double longitude) {
    Entities.Position position = new Entities.Position();
    position.provider = "vehicle";
    position.latitude = latitude;
    position.longitude = longitude;
    Entities.Positions positions = storePosition(vehicleKey(vehicle.id), vehicle.id, position);
    Set<Long> to = new LinkedHashSet<>(set(vehicleFollowers, vehicle.id));
    for (Entities.Member member : members.values()) {
      if (vehicle.id.equals(member.vehicleId)) {
        to.addAll(userIdsOf(member.circleId));
      }
    }
    String json = gson.toJson(positions);
    for (Long id : to) {
      push(id, "vehicle_position", json);
    }
  }

  static boolean inside(Entities.Place place, Entities.Position position) {
    if (position == null || place.latitude == null || place.longitude == null) {
      return false;
    }
    double lat1 = Math.toRadians(place.latitude);
    double lat2 = Math.toRadians(position.latitude);
    double dLat = lat2 - lat1;
    double dLng = Math.toRadians(position.longitude - place.longitude);
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    double meters = 2 * 6371000 * Math.asin(Math.sqrt(h));
    return meters <= (place.radius == null ? 0 : place.radius);
  }

  /** Ids of the place's circle members whose last position lies inside it. */
  List<Long> membersWithin(Entities.Place place) {
    List<Long> ids = new ArrayList<>();
    for (Entities.Member member : membersOf(place.circleId)) {
      Entities.Positions last = positions.get(memberKey(member));
      if (last != null && inside(place, last.current)) {
        ids.add(member.id);
      }
    }
    return ids;
  }

  void send(String address, String text) {
    outbox.computeIfAbsent(address, k -> new ArrayList<>()).add(text);
  }
}
