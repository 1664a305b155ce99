// Stand-in for the app's API server: the /views summaries, built from the stored state.
package com.telleza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Views service.
 */
final class ViewRoutes {
  private static final int RECENT = 5;

  private final State st;

  ViewRoutes(State st) {
    this.st = st;
  }

  void register(ApiServer s) {
    s.route("GET", "views/circles", this::circles);
    s.route("GET", "views/circles/{}", this::circle);
    s.route("GET", "views/circles/{}/edit", this::edit);
    s.route("GET", "views/circles/{}/members", c -> {
      Entities.User me = c.me();
      Entities.Circle circle = circleOf(c, me);
      // Asks the other members' devices whether they are online; they answer on /circles/online.
      String asker = st.gson.toJson(me);
      for (Long id : st.userIdsOf(circle.id)) {
        if (!id.equals(me.id)) {
          st.push(id, "online_status", asker);
        }
      }
      return members(circle);
    });
    s.route("GET", "views/circles/{}/places", c -> places(circleOf(c, c.me())));
    s.route("GET", "views/places/{}", c -> {
      Entities.Place place = st.place(c.id(0));
      st.memberOf(place.circleId, c.me());
      return st.newest(st.activities, a -> place.id.equals(a.placeId), null, State.PAGE);
    });
    s.route("GET", "views/members/{}", c -> {
      Entities.Member member = st.member(c.id(0));
      st.memberOf(member.circleId, c.me());
      return st.newest(st.activities, st.aboutMember(member), null, State.PAGE);
    });
    s.route("GET", "views/services", this::services);
  }

  private Entities.Circle circleOf(Call c, Entities.User me) throws ApiError {
    Entities.Circle circle = st.circle(c.id(0));
    st.memberOf(circle.id, me);
    return circle;
  }

  private List<Entities.Invitation> pendingFor(Entities.User me) {
    List<Entities.Invitation> list = new ArrayList<>();
    for (Entities.Invitation invitation : st.invitations.values()) {
      if ("pending".equals(invitation.state) && st.userMember(invitation.circleId, me.id) == null) {
        for (Entities.GuestInformation guest : invitation.guestsInformation) {
          if ("phone".equals(guest.type) ? guest.value.equals(me.phone)
              : guest.value.equalsIgnoreCase(me.email)) {
            list.add(invitation);
            break;
          }
        }
      }
    }
    return list;
  }

  private Object circles(Call c) throws ApiError {
    Entities.User me = c.me();
    List<Entities.Circle> circles = st.circlesOf(me.id);
    Map<String, List<Entities.Activity>> recent = new LinkedHashMap<>();
    List<Entities.Member> members = new ArrayList<>();
    Set<Entities.User> users = new LinkedHashSet<>();
    for (Entities.Circle circle : circles) {
      recent.put(String.valueOf(circle.id),
          st.newest(st.activities, a -> a.circleId.equals(circle.id) && State.isPlaceEvent(a), null,
              RECENT));
      for (Entities.Member member : st.membersOf(circle.id)) {
        members.add(member);
        if (member.userId != null) {
          users.add(st.users.get(member.userId));
        }
      }
    }
    List<Entities.Invitation> invitations = pendingFor(me);
    Set<Entities.Circle> related = new LinkedHashSet<>();
    for (Entities.Invitation invitation : invitations) {
      related.add(st.circles.get(invitation.circleId));
      users.add(st.users.get(invitation.userId));
    }
    JsonObject view = new JsonObject();
    view.add("circles", st.gson.toJsonTree(circles));
    view.add("recent_activities", st.gson.toJsonTree(recent));
    view.add("related_circles", st.gson.toJsonTree(related));
    view.add("related_users", st.gson.toJsonTree(users));
    view.add("members", st.gson.toJsonTree(members));
    view.add("invitations", st.gson.toJsonTree(invitations));
    return view;
  }

  private Object circle(Call c) throws ApiError {
    Entities.Circle circle = circleOf(c, c.me());
    JsonObject view = new JsonObject();
    view.add("chat_view", st.gson.toJsonTree(
        st.newest(st.chat, m -> m.circleId.equals(circle.id), null, State.PAGE)));
    view.add("members_view", members(circle));
    view.add("places_view", places(circle));
    return view;
  }

  private Object edit(Call c) throws ApiError {
    Entities.Circle circle = circleOf(c, c.me());
    List<Entities.User> users = new ArrayList<>();
    for (Long id : st.userIdsOf(circle.id)) {
      users.add(st.users.get(id));
    }
    JsonObject view = new JsonObject();
    view.add("circle", st.gson.toJsonTree(circle));
    view.add("members", st.gson.toJsonTree(st.membersOf(circle.id)));
    view.add("users", st.gson.toJsonTree(users));
    return view;
  }

  /** Each member with its user or vehicle, last positions and last arrival or departure. */
  private JsonArray members(Entities.Circle circle) {
    JsonArray items = new JsonArray();
    for (Entities.Member member : st.membersOf(circle.id)) {
      JsonObject item = new JsonObject();
      if (member.userId != null) {
        item.add("user", st.gson.toJsonTree(st.users.get(member.userId)));
      } else {
        item.add("vehicle", st.gson.toJsonTree(st.vehicles.get(member.vehicleId)));
      }
      item.add("member", st.gson.toJsonTree(member));
      Entities.Positions positions = st.positions.get(State.memberKey(member));
      if (positions != null) {
        item.add("positions", st.gson.toJsonTree(positions));
      }
      List<Entities.Activity> last = st.newest(st.activities, st.aboutMember(member).and(State::isPlaceEvent),
          null, 1);
      if (!last.isEmpty()) {
        item.add("activity", st.gson.toJsonTree(last.get(0)));
      }
      items.add(item);
    }
    return items;
  }

  private JsonArray places(Entities.Circle circle) {
    JsonArray items = new JsonArray();
    for (Entities.Place place : st.placesOf(circle.id)) {
      JsonObject item = new JsonObject();
      item.add("place", st.gson.toJsonTree(place));
      item.add("members_within", st.gson.toJsonTree(st.membersWithin(place)));
      items.add(item);
    }
    return items;
  }

  private Object services(Call c) throws ApiError {
    Entities.User me = c.me();
    List<Entities.Circle> circles = st.circlesOf(me.id);
    List<Entities.Place> places = new ArrayList<>();
    for (Entities.Circle circle : circles) {
      places.addAll(st.placesOf(circle.id));
    }
    List<Entities.User> followers = new ArrayList<>();
    for (Long id : st.set(st.followers, me.id)) {
      followers.add(st.users.get(id));
    }
    JsonObject view = new JsonObject();
    view.add("circles", st.gson.toJsonTree(circles));
    view.add("places", st.gson.toJsonTree(places));
    view.add("followers", st.gson.toJsonTree(followers));
    return view;
  }
}
