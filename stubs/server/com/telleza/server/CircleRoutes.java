// Stand-in for the app's API server: the /circles endpoints (circles, places, members,
// invitations, chat, help alerts, check-ins, location history and requests) and /vehicles.
package com.telleza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.telleza.server.UserRoutes.blankToNull;
import static com.telleza.server.UserRoutes.text;

/**
 * Circles and vehicles services.
 */
final class CircleRoutes {
  private static final List<String> LOCATION_MODES = Arrays.asList("anytime", "places_only");
  private static final List<String> PERMISSIONS = Arrays.asList("owner", "admin", "user");
  private static final int FREE_CIRCLES = 2;
  private static final int FREE_PLACES = 2;
  private static final int MEMBER_ACTIVITY_LIMIT = 100;
  private static final String INVITATION_TEXT =
      "%s invited you to join the circle \"%s\" on Telleza. Get the app and sign up with this %s to join.";

  private final State st;

  CircleRoutes(State st) {
    this.st = st;
  }

  void register(ApiServer s) {
    s.route("POST", "circles", this::create);
    s.route("POST", "circles/places", this::addPlace);
    s.route("GET", "circles/places/{}", c -> {
      c.me();
      return st.place(c.id(0));
    });
    s.route("POST", "circles/places/{}", this::updatePlace);
    s.route("DELETE", "circles/places/{}", this::deletePlace);
    s.route("GET", "circles/places/{}/activities", this::placeActivities);
    s.route("GET", "circles/places/{}/members", c -> {
      Entities.Place place = st.place(c.id(0));
      st.memberOf(place.circleId, c.me());
      return st.membersWithin(place);
    });
    s.route("GET", "circles/members/{}/activities", this::memberActivities);
    s.route("DELETE", "circles/members/{}", this::removeMember);
    s.route("PUT", "circles/members/{}/permissions/{}", this::permission);
    s.route("PUT", "circles/members/{}/location_modes/{}", this::memberLocationMode);
    s.route("GET", "circles/members/{}/locations/history", this::history);
    s.route("POST", "circles/invitations", this::invite);
    s.route("GET", "circles/invitations/sms", this::invitationTexts);
    s.route("POST", "circles/invitations/send", this::sendInvitations);
    s.route("PUT", "circles/invitations/{}", this::answer);
    s.route("POST", "circles/help", c -> help(c, false));
    s.route("POST", "circles/online", this::online);
    s.route("GET", "circles/{}", c -> {
      c.me();
      return st.circle(c.id(0));
    });
    s.route("PUT", "circles/{}", this::update);
    s.route("DELETE", "circles/{}", this::delete);
    s.route("POST", "circles/{}/avatars", this::circleAvatar);
    s.route("DELETE", "circles/{}/leave", this::leave);
    s.route("GET", "circles/{}/activities", c -> {
      long id = c.id(0);
      st.memberOf(id, c.me());
      return st.newest(st.activities, a -> a.circleId == id && State.isPlaceEvent(a), null,
          State.PAGE);
    });
    s.route("GET", "circles/{}/users/{}", c -> {
      c.me();
      return found(st.userMember(c.id(0), c.id(1)));
    });
    s.route("GET", "circles/{}/vehicles/{}", c -> {
      c.me();
      return found(st.vehicleMember(c.id(0), c.id(1)));
    });
    s.route("PUT", "circles/{}/location_modes/{}", this::circleLocationMode);
    s.route("POST", "circles/{}/chat", this::sendMessage);
    s.route("GET", "circles/{}/chat", this::messages);
    s.route("DELETE", "circles/{}/chat", this::deleteMessages);
    s.route("DELETE", "circles/{}/chat/clear", this::clearChat);
    s.route("POST", "circles/{}/help", c -> help(c, true));
    s.route("POST", "circles/{}/checkin", this::checkin);
    s.route("POST", "circles/{}/locations/{}/request", this::requestLocation);

    s.route("GET", "vehicles/vinli/{}", this::accountVehicles);
    s.route("POST", "vehicles/vinli", this::syncVehicles);
    s.route("GET", "vehicles/{}", c -> {
      c.me();
      return st.vehicle(c.id(0));
    });
    s.route("POST", "vehicles/{}/follow", c -> {
      st.set(st.vehicleFollowers, st.vehicle(c.id(0)).id).add(c.me().id);
      return null;
    });
    s.route("DELETE", "vehicles/{}/follow", c -> {
      st.set(st.vehicleFollowers, st.vehicle(c.id(0)).id).remove(c.me().id);
      return null;
    });
  }

  /** The circle of the path's first id, which the caller must be in. */
  private Entities.Circle circleOf(Call c) throws ApiError {
    Entities.Circle circle = st.circle(c.id(0));
    st.memberOf(circle.id, c.me());
    return circle;
  }

  private static Entities.Member found(Entities.Member member) throws ApiError {
    if (member == null) {
      throw new ApiError(404, "member.doesNotExists", "No such member");
    }
    return member;
  }

  private static ApiError noPermission(String key) {
    return new ApiError(400, key, "Not allowed");
  }

  private static ApiError premiumRequired() {
    return new ApiError(402, "premium.required", "Premium is required");
  }

  private static String mode(String mode) throws ApiError {
    if (!LOCATION_MODES.contains(mode)) {
      throw new ApiError(400, "locationMode.invalid", "Unknown location mode " + mode);
    }
    return mode;
  }

  private static Long lastId(Call c, String key) throws ApiError {
    String value = c.query(key);
    return value == null ? null : State.parseId(value);
  }

  // ---------------------------------------------------------------- circles

  private Object create(Call c) throws ApiError {
    Entities.User me = c.me();
    JsonObject body = c.json();
    String name = blankToNull(text(body, "name"));
    if (name == null) {
      throw new ApiError(400, "circle.name.required", "A name is required");
    }
    if (!me.premium && st.circlesOf(me.id).size() >= FREE_CIRCLES) {
      throw premiumRequired();
    }
    Entities.Circle circle = new Entities.Circle();
    circle.id = st.nextId();
    circle.name = name;
    circle.locationMode = body.has("location_mode") ? mode(text(body, "location_mode")) : "anytime";
    circle.ownerId = me.id;
    if (c.file() != null) {
      circle.avatar = st.storeImage(c.file());
    }
    st.circles.put(circle.id, circle);
    st.addMember(circle, me.id, null, "owner");
    st.emit(st.activity("circle_created", circle.id, me.id));
    return circle;
  }

  private Object update(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    Entities.Member mine = st.memberOf(circle.id, me);
    JsonObject body = c.json();
    String name = blankToNull(text(body, "name"));
    String mode = body.has("location_mode") ? mode(text(body, "location_mode")) : circle.locationMode;
    if (!State.canManage(mine)) {
      throw noPermission("circle.update.noPermission");
    }
    if (name != null) {
      circle.name = name;
    }
    st.emit(st.activity("circle_updated", circle.id, me.id));
    if (!mode.equals(circle.locationMode)) {
      setCircleMode(circle, me, mode);
    }
    return circle;
  }

  private void setCircleMode(Entities.Circle circle, Entities.User me, String mode) {
    circle.locationMode = mode;
    Entities.Activity activity = st.activity("circle_location_mode_changed", circle.id, me.id);
    activity.parameters.put("location_mode", mode);
    st.emit(activity);
  }

  private Object circleLocationMode(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    String mode = mode(c.param(1));
    if (!State.canManage(st.memberOf(circle.id, me))) {
      throw noPermission("circle.changeLocationMode.noPermission");
    }
    setCircleMode(circle, me, mode);
    return null;
  }

  private Object circleAvatar(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    if (!State.canManage(st.memberOf(circle.id, me))) {
      throw noPermission("circle.update.noPermission");
    }
    if (c.file() == null) {
      throw new ApiError(400, "avatar.required", "An image is required");
    }
    circle.avatar = st.storeImage(c.file());
    st.emit(st.activity("circle_updated", circle.id, me.id));
    return circle;
  }

  private Object delete(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    if (!"owner".equals(st.memberOf(circle.id, me).permission)) {
      throw noPermission("circle.delete.noPermission");
    }
    JsonObject message = new JsonObject();
    message.add("circle", st.gson.toJsonTree(circle));
    message.add("user", st.gson.toJsonTree(me));
    for (Long id : st.userIdsOf(circle.id)) {
      st.push(id, "circle_removed", message);
    }
    st.removeCircle(circle);
    return null;
  }

  /** The owner who leaves hands the circle to an admin (or the oldest member), or ends it. */
  private Object leave(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    Entities.Member mine = st.memberOf(circle.id, me);
    st.emit(st.activity("member_left", circle.id, me.id));
    st.removeMember(mine);
    if ("owner".equals(mine.permission)) {
      Entities.Member heir = null;
      for (Entities.Member member : st.membersOf(circle.id)) {
        if (member.userId != null && (heir == null
            || "admin".equals(member.permission) && !"admin".equals(heir.permission))) {
          heir = member;
        }
      }
      if (heir == null) {
        st.removeCircle(circle);
      } else {
        makeOwner(circle, heir, me);
      }
    }
    return null;
  }

  private void makeOwner(Entities.Circle circle, Entities.Member member, Entities.User by) {
    member.permission = "owner";
    circle.ownerId = member.userId;
    Entities.Activity activity = st.activity("permission_changed", circle.id, by.id);
    activity.relatedId = member.userId;
    activity.parameters.put("permission", "owner");
    st.emit(activity);
  }

  // ---------------------------------------------------------------- places

  private Entities.Place placeFrom(JsonObject body) {
    Entities.Place place = st.gson.fromJson(body, Entities.Place.class);
    JsonElement position = body.get("position");
    if (position != null && position.isJsonObject()) {
      Entities.Position at = st.gson.fromJson(position, Entities.Position.class);
      place.latitude = place.latitude != null ? place.latitude : at.latitude;
      place.longitude = place.longitude != null ? place.longitude : at.longitude;
    }
    return place;
  }

  private Object addPlace(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Place place = placeFrom(c.json());
    Entities.Circle circle = st.circle(place.circleId);
    if (!State.canManage(st.memberOf(circle.id, me))) {
      throw noPermission("place.noPermission");
    }
    if (st.placesOf(circle.id).size() >= FREE_PLACES && !st.users.get(circle.ownerId).premium) {
      throw premiumRequired();
    }
    if (blankToNull(place.name) == null || place.latitude == null || place.longitude == null) {
      throw new ApiError(400, "place.invalid", "Name and position are required");
    }
    place.id = st.nextId();
    place.type = place.type == null ? "place" : place.type;
    place.radius = place.radius == null ? 100f : place.radius;
    place.avatar = c.file() == null ? null : st.storeImage(c.file());
    st.places.put(place.id, place);
    placeActivity("place_created", place, me);
    return place;
  }

  private void placeActivity(String type, Entities.Place place, Entities.User me) {
    Entities.Activity activity = st.activity(type, place.circleId, me.id);
    activity.placeId = place.id;
    activity.parameters.put("place_name", place.name);
    st.emit(activity);
  }

  /** Copies every field the payload sets, except the ids and the avatar. */
  private Object updatePlace(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Place place = st.place(c.id(0));
    if (!State.canManage(st.memberOf(place.circleId, me))) {
      throw noPermission("place.noPermission");
    }
    Entities.Place changes = placeFrom(c.json());
    try {
      for (Field field : Entities.Place.class.getDeclaredFields()) {
        Object value = field.get(changes);
        if (value != null && !Modifier.isStatic(field.getModifiers())
            && !Arrays.asList("id", "circleId", "avatar").contains(field.getName())) {
          field.set(place, value);
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    if (c.file() != null) {
      place.avatar = st.storeImage(c.file());
    }
    placeActivity("place_updated", place, me);
    return place;
  }

  private Object deletePlace(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Place place = st.place(c.id(0));
    if (!State.canManage(st.memberOf(place.circleId, me))) {
      throw noPermission("place.noPermission");
    }
    placeActivity("place_removed", place, me);
    st.places.remove(place.id);
    return null;
  }

  private Object placeActivities(Call c) throws ApiError {
    Entities.Place place = st.place(c.id(0));
    st.memberOf(place.circleId, c.me());
    return st.newest(st.activities, a -> place.id.equals(a.placeId), lastId(c, "last_activity"),
        State.PAGE);
  }

  // ---------------------------------------------------------------- members

  /** Older pages need premium, and stop after the newest {@value #MEMBER_ACTIVITY_LIMIT}. */
  private Object memberActivities(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Member member = st.member(c.id(0));
    st.memberOf(member.circleId, me);
    Long last = lastId(c, "last_activity");
    if (last != null) {
      if (!me.premium) {
        throw premiumRequired();
      }
      List<Entities.Activity> newer = st.newest(st.activities,
          st.aboutMember(member).and(a -> a.id >= last), null, Integer.MAX_VALUE);
      if (newer.size() >= MEMBER_ACTIVITY_LIMIT) {
        throw new ApiError(400, "member.activities.limitReached", "No older activities");
      }
    }
    return st.newest(st.activities, st.aboutMember(member), last, State.PAGE);
  }

  private boolean ownsVehicle(Entities.Member member, Entities.User user) {
    return member.vehicleId != null && user.id.equals(st.vehicles.get(member.vehicleId).ownerId);
  }

  private Object removeMember(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Member member = st.member(c.id(0));
    Entities.Member mine = st.memberOf(member.circleId, me);
    if ("owner".equals(member.permission) || member == mine
        || !State.canManage(mine) && !ownsVehicle(member, me)) {
      throw noPermission("member.remove.noPermission");
    }
    Entities.Activity activity = st.activity("member_removed", member.circleId, me.id);
    activity.relatedId = member.userId;
    activity.vehicleId = member.vehicleId;
    st.emit(activity, member.userId);
    st.removeMember(member);
    return null;
  }

  private Object permission(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Member member = st.member(c.id(0));
    Entities.Member mine = st.memberOf(member.circleId, me);
    String permission = c.param(1);
    if (!PERMISSIONS.contains(permission)) {
      throw new ApiError(400, "permission.invalid", "Unknown permission " + permission);
    }
    if (!State.canManage(mine) || member.userId == null || "owner".equals(member.permission)
        || "owner".equals(permission) && !"owner".equals(mine.permission)) {
      throw noPermission("member.permission.noPermission");
    }
    Entities.Circle circle = st.circle(member.circleId);
    if ("owner".equals(permission)) {
      mine.permission = "admin";
      Entities.Activity activity = st.activity("permission_changed", circle.id, me.id);
      activity.relatedId = me.id;
      activity.parameters.put("permission", "admin");
      st.emit(activity);
      makeOwner(circle, member, me);
    } else {
      member.permission = permission;
      Entities.Activity activity = st.activity("permission_changed", circle.id, me.id);
      activity.relatedId = member.userId;
      activity.parameters.put("permission", permission);
      st.emit(activity);
    }
    return null;
  }

  /** A member's location mode is its own user's choice (a vehicle's: its owner's). */
  private Object memberLocationMode(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Member member = st.member(c.id(0));
    st.memberOf(member.circleId, me);
    String mode = mode(c.param(1));
    if (!me.id.equals(member.userId) && !ownsVehicle(member, me)) {
      throw noPermission("member.changeLocationMode.noPermission");
    }
    member.locationMode = mode;
    Entities.Activity activity = st.activity("location_mode_changed", member.circleId,
        member.userId != null ? member.userId : me.id);
    activity.vehicleId = member.vehicleId;
    activity.parameters.put("location_mode", mode);
    st.emit(activity);
    return null;
  }

  /** The member's positions on the given day back, in the given time zone, oldest first. */
  private Object history(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Member member = st.member(c.id(0));
    st.memberOf(member.circleId, me);
    int day = c.query("day") == null ? 0 : Integer.parseInt(c.query("day"));
    if (day > 1 && !me.premium) {
      throw premiumRequired();
    }
    ZoneId zone = c.query("timezone") == null ? ZoneId.systemDefault() : ZoneId.of(c.query("timezone"));
    LocalDate date = LocalDate.now(zone).minusDays(day);
    List<Entities.LocationHistory> list = new ArrayList<>();
    for (Entities.LocationHistory entry : st.history.getOrDefault(State.memberKey(member),
        new ArrayList<>())) {
      if (Instant.ofEpochMilli(entry.registrationDate).atZone(zone).toLocalDate().equals(date)) {
        list.add(entry);
      }
    }
    return list;
  }

  // ---------------------------------------------------------------- invitations

  private static boolean addressedTo(Entities.Invitation invitation, Entities.User user) {
    for (Entities.GuestInformation guest : invitation.guestsInformation) {
      if ("phone".equals(guest.type) ? guest.value.equals(user.phone)
          : guest.value.equalsIgnoreCase(user.email)) {
        return true;
      }
    }
    return false;
  }

  private static void guests(Entities.Invitation invitation, JsonObject contact, String key,
      String type) {
    JsonElement values = contact.get(key);
    if (values != null && values.isJsonArray()) {
      for (JsonElement value : values.getAsJsonArray()) {
        if (!value.isJsonNull() && blankToNull(value.getAsString()) != null) {
          Entities.GuestInformation guest = new Entities.GuestInformation();
          guest.type = type;
          guest.value = value.getAsString().trim();
          invitation.guestsInformation.add(guest);
        }
      }
    }
  }

  /** One invitation per contact; users already signed up with its phone or e-mail are told. */
  private Object invite(Call c) throws ApiError {
    Entities.User me = c.me();
    JsonObject body = c.json();
    Entities.Circle circle = st.circle(body.has("circle") ? body.get("circle").getAsLong() : null);
    st.memberOf(circle.id, me);
    List<Entities.Invitation> created = new ArrayList<>();
    JsonElement contacts = body.get("contacts");
    for (JsonElement element : contacts == null ? new JsonArray() : contacts.getAsJsonArray()) {
      Entities.Invitation invitation = new Entities.Invitation();
      invitation.id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
      invitation.circleId = circle.id;
      invitation.userId = me.id;
      guests(invitation, element.getAsJsonObject(), "emails", "email");
      guests(invitation, element.getAsJsonObject(), "phones", "phone");
      if (invitation.guestsInformation.isEmpty()) {
        continue;
      }
      st.invitations.put(invitation.id, invitation);
      created.add(invitation);
      for (Entities.User user : st.users.values()) {
        if (addressedTo(invitation, user) && st.userMember(circle.id, user.id) == null) {
          st.push(user.id, "invitation", st.gson.toJson(invitation));
        }
      }
    }
    return created;
  }

  private String invitationText(Entities.Invitation invitation, String type) {
    return String.format(INVITATION_TEXT, st.users.get(invitation.userId).firstName,
        st.circles.get(invitation.circleId).name, "phone".equals(type) ? "phone number" : "e-mail");
  }

  private Object invitationTexts(Call c) throws ApiError {
    c.me();
    Map<String, String> texts = new LinkedHashMap<>();
    for (String id : c.queryAll("invitations")) {
      Entities.Invitation invitation = st.invitations.get(id);
      if (invitation != null && "pending".equals(invitation.state)) {
        for (Entities.GuestInformation guest : invitation.guestsInformation) {
          if ("phone".equals(guest.type)) {
            texts.put(id, invitationText(invitation, "phone"));
          }
        }
      }
    }
    return texts;
  }

  /**
   * Sends the e-mails, and the texts the device could not send; answers each address's outcome
   * ("sent" or "invalid_number").
   */
  private Object sendInvitations(Call c) throws ApiError {
    c.me();
    JsonObject body = c.json();
    JsonObject smsStatus = body.has("sms_status") && body.get("sms_status").isJsonObject()
        ? body.getAsJsonObject("sms_status") : new JsonObject();
    Map<String, String> result = new LinkedHashMap<>();
    JsonElement ids = body.get("invitations");
    for (JsonElement id : ids == null ? new JsonArray() : ids.getAsJsonArray()) {
      Entities.Invitation invitation = st.invitations.get(id.getAsString());
      if (invitation == null || !"pending".equals(invitation.state)) {
        continue;
      }
      for (Entities.GuestInformation guest : invitation.guestsInformation) {
        boolean phone = "phone".equals(guest.type);
        if (phone && "sent".equals(text(smsStatus, guest.value))) {
          result.put(guest.value, "sent");
        } else if (phone && !UserRoutes.E164.matcher(guest.value).matches()) {
          result.put(guest.value, "invalid_number");
        } else {
          st.send(guest.value, invitationText(invitation, guest.type));
          result.put(guest.value, "sent");
        }
      }
    }
    return result;
  }

  private Object answer(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Invitation invitation = st.invitations.get(c.param(0));
    if (invitation == null || !"pending".equals(invitation.state) || !addressedTo(invitation, me)) {
      throw new ApiError(404, "invitation.doesNotExists", "No such invitation");
    }
    Entities.Circle circle = st.circle(invitation.circleId);
    String answer = c.query("answer");
    if ("refuse".equals(answer)) {
      invitation.state = "refused";
      return null;
    } else if (!"accept".equals(answer)) {
      throw new ApiError(400, "invitation.answer.invalid", "Answer accept or refuse");
    }
    for (Entities.Invitation other : st.invitations.values()) {
      if (other.circleId.equals(circle.id) && "pending".equals(other.state) && addressedTo(other, me)) {
        other.state = "accepted";
      }
    }
    Entities.Member member = st.userMember(circle.id, me.id);
    if (member == null) {
      member = st.addMember(circle, me.id, null, "user");
      st.emit(st.activity("new_member", circle.id, me.id));
    }
    return member;
  }

  // ---------------------------------------------------------------- chat

  private Object sendMessage(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    String text = blankToNull(text(c.json(), "text"));
    if (text == null) {
      throw new ApiError(400, "chat.text.required", "A text is required");
    }
    Entities.ChatMessage message = new Entities.ChatMessage();
    message.id = st.nextId();
    message.circleId = circle.id;
    message.userId = me.id;
    message.text = text;
    message.sendDate = System.currentTimeMillis();
    message.status = "SENT";
    st.chat.add(message);
    String json = st.gson.toJson(message);
    for (Long id : st.userIdsOf(circle.id)) {
      if (!id.equals(me.id)) {
        st.push(id, "chat_message", json);
      }
    }
    return message;
  }

  private Object messages(Call c) throws ApiError {
    Entities.Circle circle = circleOf(c);
    return st.newest(st.chat, m -> m.circleId.equals(circle.id), lastId(c, "last_message"),
        State.PAGE);
  }

  /** Authors delete their own messages; owners and admins any. */
  private Object deleteMessages(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    boolean manager = State.canManage(st.memberOf(circle.id, me));
    Set<Long> ids = new HashSet<>();
    for (String id : c.queryAll("ids")) {
      ids.add(State.parseId(id));
    }
    for (Entities.ChatMessage message : st.chat) {
      if (ids.contains(message.id) && message.circleId.equals(circle.id) && !manager
          && !message.userId.equals(me.id)) {
        throw noPermission("chat.delete.noPermission");
      }
    }
    st.chat.removeIf(m -> ids.contains(m.id) && m.circleId.equals(circle.id));
    return null;
  }

  private Object clearChat(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    if (!State.canManage(st.memberOf(circle.id, me))) {
      throw noPermission("chat.clear.noPermission");
    }
    st.chat.removeIf(m -> m.circleId.equals(circle.id));
    return null;
  }

  // ---------------------------------------------------------------- help, check-in, location

  private static void putPosition(Entities.Activity activity, JsonObject body) {
    JsonElement position = body.get("position");
    if (position != null && position.isJsonObject()) {
      activity.parameters.put("latitude", text(position.getAsJsonObject(), "latitude"));
      activity.parameters.put("longitude", text(position.getAsJsonObject(), "longitude"));
    }
  }

  /** To the path's circle, the body's circles, or else every circle of the caller. */
  private Object help(Call c, boolean inPath) throws ApiError {
    Entities.User me = c.me();
    JsonObject body = c.json();
    List<Entities.Circle> circles = new ArrayList<>();
    if (inPath) {
      circles.add(circleOf(c));
    } else if (body.has("circles") && body.getAsJsonArray("circles").size() > 0) {
      for (JsonElement id : body.getAsJsonArray("circles")) {
        circles.add(st.circle(id.getAsLong()));
        st.memberOf(id.getAsLong(), me);
      }
    } else {
      circles.addAll(st.circlesOf(me.id));
    }
    for (Entities.Circle circle : circles) {
      Entities.Activity activity = st.activity("help_alert", circle.id, me.id);
      activity.parameters.put("address", text(body, "address"));
      activity.parameters.put("full_address", text(body, "full_address"));
      putPosition(activity, body);
      st.emit(activity);
    }
    return null;
  }

  private Object checkin(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    JsonObject body = c.json();
    Entities.Activity activity = st.activity("checkin", circle.id, me.id);
    activity.parameters.put("place_name", text(body, "place_name"));
    activity.parameters.put("address", text(body, "address"));
    putPosition(activity, body);
    st.emit(activity);
    return null;
  }

  private Object online(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.User to = st.user(State.parseId(c.query("to")));
    me.online = true;
    JsonObject message = new JsonObject();
    message.addProperty("user", me.id);
    message.addProperty("online", true);
    st.push(to.id, "online_status_confirmation", message);
    return null;
  }

  /**
   * Asks the user's device for its position. A user whose location is off is answered at once
   * with no position.
   */
  private Object requestLocation(Call c) throws ApiError {
    Entities.User me = c.me();
    Entities.Circle circle = circleOf(c);
    Entities.User user = st.user(c.id(1));
    found(st.userMember(circle.id, user.id));
    if (Boolean.FALSE.equals(user.locationEnabled)) {
      st.push(me.id, "location_confirmed", UserRoutes.located(user.id, circle.id, JsonNull.INSTANCE));
      return null;
    }
    Map<Long, Long> requests = st.locationRequests.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
    if (requests.containsKey(me.id)) {
      throw new ApiError(400, "user.location.alreadyRequested", "Location already requested");
    }
    requests.put(me.id, circle.id);
    st.push(user.id, "location_requested", "{}");
    return null;
  }

  // ---------------------------------------------------------------- vehicles

  /** The account's vehicles that are not in the circle yet. */
  private Object accountVehicles(Call c) throws ApiError {
    Entities.User me = c.me();
    List<Entities.Vehicle> account = st.vehicleAccounts.get(c.param(0));
    if (account == null) {
      throw new ApiError(404, "vehicle.account.doesNotExists", "Unknown vehicle account");
    }
    Entities.Circle circle = st.circle(lastId(c, "circle"));
    st.memberOf(circle.id, me);
    List<Entities.Vehicle> list = new ArrayList<>();
    for (Entities.Vehicle vehicle : account) {
      if (st.vehicleMember(circle.id, vehicle.id) == null) {
        list.add(vehicle);
      }
    }
    return list;
  }

  /** Adds the chosen account vehicles to the circle; the first user to add one owns it. */
  private Object syncVehicles(Call c) throws ApiError {
    Entities.User me = c.me();
    JsonObject body = c.json();
    Entities.Circle circle = st.circle(body.has("circle") ? body.get("circle").getAsLong() : null);
    st.memberOf(circle.id, me);
    List<Entities.Vehicle> synced = new ArrayList<>();
    JsonElement chosen = body.get("vehicles");
    for (JsonElement element : chosen == null ? new JsonArray() : chosen.getAsJsonArray()) {
      String connection = text(element.getAsJsonObject(), "connection_id");
      Entities.Vehicle vehicle = null;
      for (Entities.Vehicle known : st.vehicles.values()) {
        if (known.connectionId.equals(connection)) {
          vehicle = known;
        }
      }
      if (vehicle == null) {
        throw new ApiError(404, "vehicle.doesNotExists", "Unknown vehicle " + connection);
      }
      if (vehicle.ownerId == null) {
        vehicle.ownerId = me.id;
      }
      if (st.vehicleMember(circle.id, vehicle.id) == null) {
        st.addMember(circle, null, vehicle.id, "user");
        Entities.Activity activity = st.activity("new_member", circle.id, me.id);
        activity.vehicleId = vehicle.id;
        st.emit(activity);
      }
      synced.add(vehicle);
    }
    return synced;
  }
}
