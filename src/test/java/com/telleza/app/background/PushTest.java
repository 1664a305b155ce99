/*
 * Each test has other users act through the API, hands the resulting pushes to the app with
 * deliver(), and checks what NotificationService did with them. The checks cover the application's
 * cache, the listeners screens add on the application, and the notifications shown. Because
 * deliver() returns the pushed event names, the tests also pin down which push each action causes.
 * The cases are chat, member and vehicle positions, circle activities, place arrival and departure
 * settings, invitations and removed circles, online status, and location requests.
 */
package com.telleza.app.background;


import com.telleza.api.model.Activity;
import com.telleza.api.model.ChatMessage;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.Position;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.app.service.notification.NotificationService;
import com.telleza.app.util.AppPreferences;
import com.telleza.server.Entities;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pushes handed to MessagingService, handled by NotificationService: cache, listening screens, notifications. */
public class PushTest extends BackgroundTest {

    @Test
    public void chatMessageReachesTheListenerAndIsNotified() throws Exception {
        user("Bob", "bob@example.com");
        Circle circle = circle("Casa", "bob@example.com");
        startDevice();
        // The listener is added after startDevice, so only pushes caused by this test reach it.
        List<ChatMessage> heard = new ArrayList<>();
        app.addChatListener(new NotificationService.ChatEventListener() {
            public void onChatMessage(ChatMessage message) {
                heard.add(message);
            }
        });

        asUser("bob@example.com", () -> await(circles().sendChatMessage(circle, "Hello there")));
        assertEquals(List.of("chat_message"), deliver());
        waitFor(() -> !heard.isEmpty());
        assertEquals("Hello there", heard.get(0).getText());
        // The message is stored for its circle as well as passed to the listener.
        assertEquals(1, app.getCircleChatMessages(circle).size());
        waitFor(() -> shown("Bob: Hello there"));

        // the chat of that circle is open: stored and heard, not notified
        app.setCurrentCircle(circle);
        asUser("bob@example.com", () -> await(circles().sendChatMessage(circle, "Are you there?")));
        deliver();
        waitFor(() -> heard.size() == 2);
        assertEquals(2, app.getCircleChatMessages(circle).size());
        assertFalse(shown("Are you there?"));
    }

    @Test
    public void positionsOfMembersAndVehiclesReachTheCacheAndListeners() throws Exception {
        long bob = user("Bob", "bob@example.com");
        Circle circle = circle("Casa", "bob@example.com");
        startDevice();
        // Member positions and vehicle positions arrive through separate callbacks and are kept in
        // separate lists.
        List<Positions> users = new ArrayList<>();
        List<Positions> vehicles = new ArrayList<>();
        app.addPositionListener(new NotificationService.PositionsListener() {
            public void onPositions(Positions positions) {
                users.add(positions);
            }

            public void onVehiclePositions(Positions positions) {
                vehicles.add(positions);
            }
        });

        // The other member posts a position with both flags false; the device receives exactly one
        // position push.
        asUser("bob@example.com", () -> await(api().getUserService().postPosition(
                new Position("gps", -23.5, -46.6, 10f), false, false)));
        assertEquals(List.of("position"), deliver());
        waitFor(() -> !users.isEmpty());
        assertEquals(-23.5, app.getUserPositions(app.getUser(bob)).getCurrent().getLatitude(), 1e-6);

        // The server registers a vehicle account for this token and name and returns its vehicles;
        // the first one is moved below.
        Entities.Vehicle car = server.registerVehicleAccount("vinli-token", "Fusca").get(0);
        // As the other member, fetches the vehicles for the token and syncs them into the circle;
        // the device hears this as an activity push.
        asUser("bob@example.com", () -> await(api().getVehicleService().syncVinliVehicles(circle,
                await(api().getVehicleService().fetchVinliVehicles(circle, "vinli-token")))));
        assertEquals(List.of("activity"), deliver());
        waitFor(() -> shown("Bob added the vehicle Fusca"));
        // Moving the vehicle on the server pushes a vehicle_position, not a member position.
        server.moveVehicle(car.id, -22.9, -43.2);
        assertEquals(List.of("vehicle_position"), deliver());
        waitFor(() -> !vehicles.isEmpty());
        assertEquals(-22.9, app.getVehiclePositions(app.getVehicle(car.id)).getCurrent().getLatitude(), 1e-6);
        // The vehicle update must not reach the member-position callback, so that list still holds
        // one entry.
        assertEquals(1, users.size());
    }

    @Test
    public void circleActivitiesUpdateTheCacheAndNotifyOthersDeeds() throws Exception {
        long bob = user("Bob", "bob@example.com");
        user("Carol", "carol@example.com");
        // The circle belongs to the other member and includes the device's user, so the activities
        // below are another member's deeds.
        Circle circle = circleOf("bob@example.com", "Casa", "ana@example.com");
        startDevice();
        List<Activity> heard = new ArrayList<>();
        app.addActivityListener(new NotificationService.ActivityListener() {
            public void onActivity(Activity activity) {
                heard.add(activity);
            }
        });
        // One position is reused for every check-in and help request below.
        Position here = new Position("gps", -23.5, -46.6, 10f);

        asUser("bob@example.com", () -> await(circles().checkin(circle, "Padaria", "Rua A", here)));
        assertEquals(List.of("activity"), deliver());
        waitFor(() -> shown("Bob checked in: Padaria"));

        // A help request for this one circle, with an empty map as its last argument.
        asUser("bob@example.com", () -> await(circles().sendHelp(List.of(circle), "Rua B", "Rua B, 10", here,
                new HashMap<String, String>())));
        deliver();
        waitFor(() -> shown("Bob needs help!: Rua B"));

        Place school = new Place();
        school.setName("Escola");
        school.setLatitude(-23.6);
        school.setLongitude(-46.7);
        school.setRadius(150f);
        Place created = asUser("bob@example.com", () -> await(circles().addPlace(circle, school, null, null)));
        deliver();
        waitFor(() -> shown("Bob created Escola"));
        // The created place is cached under the id the API returned.
        assertEquals("Escola", app.getPlace(created.getId()).getName());

        created.setName("Colegio");
        asUser("bob@example.com", () -> await(circles().updatePlace(created, null, null)));
        deliver();
        // The rename is checked only in the cache; no notice is expected for it.
        waitFor(() -> "Colegio".equals(app.getPlace(created.getId()).getName()));

        asUser("bob@example.com", () -> await(circles().deletePlace(created)));
        deliver();
        waitFor(() -> shown("Bob removed Colegio"));
        assertNull(app.getPlace(created.getId()));

        // A third user joins through an invitation, which the device hears as an activity.
        invite("bob@example.com", circle, "carol@example.com");
        deliver();
        waitFor(() -> shown("Carol joined the circle"));

        // Ana's own check-in is heard by the screens but not notified
        int before = notifications().size();
        asUser("ana@example.com", () -> await(circles().checkin(circle, "Mercado", "Rua C", here)));
        deliver();
        // Seven activities heard: check-in, help, place created, renamed, removed, member joined,
        // and the device user's own check-in.
        waitFor(() -> heard.size() == 7);
        assertEquals(before, notifications().size());
        assertFalse(shown("Mercado"));
        // The first activity heard is the other member's check-in.
        assertEquals(bob, (long) heard.get(0).getUserId());
    }

    @Test
    public void arrivalsAndDeparturesFollowThePlaceSettings() throws Exception {
        long bob = user("Bob", "bob@example.com");
        Circle circle = circle("Casa", "bob@example.com");
        Place school = new Place();
        school.setName("Escola");
        school.setLatitude(-23.6);
        school.setLongitude(-46.7);
        school.setRadius(150f);
        // The place is added before start-up, so it is cached when the arrival below comes in.
        Place place = asUser("ana@example.com", () -> await(circles().addPlace(circle, school, null, null)));
        startDevice();

        // A position at the place's centre; the device may receive other pushes as well, so only
        // the presence of the activity push is checked.
        asUser("bob@example.com", () -> await(api().getUserService().postPosition(
                new Position("gps", -23.6, -46.7, 10f), false, false)));
        assertTrue(deliver().contains("activity"));
        waitFor(() -> shown("Bob arrived at Escola"));
        // The member who arrived must be listed at the place in the cache.
        Member member = app.getUserMember(circle, app.getUser(bob));
        assertTrue(app.getPlaceMembers(app.getPlace(place.getId())).contains(member));

        // departures of Bob from this place are turned off (ConfigurePlaceActivity's setting)
        AppPreferences.setLeaveNotificationEnabled(app, member, place, false);
        // Far from the place: the member must leave the place in the cache, yet no departure
        // notice may appear.
        asUser("bob@example.com", () -> await(api().getUserService().postPosition(
                new Position("gps", -23.0, -46.0, 10f), false, false)));
        deliver();
        waitFor(() -> !app.getPlaceMembers(app.getPlace(place.getId())).contains(member));
        assertFalse(shown("Bob left Escola"));
    }

    @Test
    public void invitationsAndRemovedCirclesAreNotified() throws Exception {
        user("Bob", "bob@example.com");
        user("Carol", "carol@example.com");
        // A circle the other member owns with the device's user in it, so its deletion reaches the
        // device.
        Circle club = circleOf("bob@example.com", "Clube", "ana@example.com");
        startDevice();
        assertTrue(app.getCircle(club.getId()) != null);
        List<String> removals = new ArrayList<>();
        app.addCircleUserListener(new NotificationService.CircleUserListener() {
            public void onCircleUser(Circle circle, User user) {
                removals.add(circle.getName() + " by " + user.getFirstName());
            }
        });

        // A new circle of the third user; the device must receive only the invitation push for it.
        Circle work = asUser("carol@example.com", () -> await(circles().create("Trabalho", com.telleza.api.model.LocationMode.anytime, null, null)));
        asUser("carol@example.com", () -> await(circles().invite(work, List.of(contact("ana@example.com")))));
        assertEquals(List.of("invitation"), deliver());
        waitFor(() -> shown("Carol invited you to join Trabalho"));
        // The pending invitation is kept in the cache.
        assertEquals(1, app.getInvitations().size());

        // Deleting the circle pushes circle_removed; the listener gets the circle and the user who
        // removed it, and the cache drops the circle.
        asUser("bob@example.com", () -> await(circles().delete(club)));
        assertEquals(List.of("circle_removed"), deliver());
        waitFor(() -> shown("Bob just removed the circle"));
        waitFor(() -> !removals.isEmpty());
        assertEquals("Clube by Bob", removals.get(0));
        assertNull(app.getCircle(club.getId()));
    }

    @Test
    public void onlineStatusIsAnsweredAndConfirmed() throws Exception {
        long bob = user("Bob", "bob@example.com");
        Circle circle = circle("Casa", "bob@example.com");
        startDevice();
        // Takes the pushes already queued for the other member, so the checks below see only new
        // ones.
        server.takePushes(bob);
        List<User> online = new ArrayList<>();
        app.addUserListener(new NotificationService.UserListener() {
            public void onUserAdded(User user) {
                online.add(user);
            }

            public void onUserRemoved(User user) {
            }
        });

        // Bob opens the circle's members: Ana's device answers that it is online
        asUser("bob@example.com", () -> await(api().getViewService().getCircleMembersView(circle)));
        // Opening the members view makes the server ask the device for its online status.
        assertEquals(List.of("online_status"), deliver());
        List<String> toBob = new ArrayList<>();
        // Gathers the other member's pushes into toBob; the wait ends as soon as a poll brings any
        // push or the confirmation is already among them.
        waitFor(() -> toBob.addAll(events(bob)) || toBob.contains("online_status_confirmation"));

        // Bob's device answers Ana's question
        User anaUser = app.getCurrentUser();
        // The other member answers the device's question by going online for the device's user.
        asUser("bob@example.com", () -> await(circles().goOnline(anaUser)));
        assertEquals(List.of("online_status_confirmation"), deliver());
        // the listeners may hear of Ana's own status first: Bob's must come
        waitFor(() -> online.stream().anyMatch(user -> user.getId() == bob));
        // The cached user must now be marked online.
        assertTrue(app.getUser(bob).isOnline());
    }

    @Test
    public void requestedLocationIsConfirmedOrNot() throws Exception {
        long bob = user("Bob", "bob@example.com");
        Circle circle = circle("Casa", "bob@example.com");
        startDevice();
        // The cached User of the other member, used for the requests and lookups below.
        User bobUser = app.getUser(bob);

        asUser("ana@example.com", () -> await(circles().requestLocation(bobUser, circle)));
        // Posting with the first flag true gives the device the position and then the
        // confirmation, in that order.
        asUser("bob@example.com", () -> await(api().getUserService().postPosition(
                new Position("gps", -23.5, -46.6, 10f), true, false)));
        assertEquals(List.of("position", "location_confirmed"), deliver());
        waitFor(() -> shown("Bob was located"));
        assertEquals(-23.5, app.getUserPositions(bobUser).getCurrent().getLatitude(), 1e-6);

        // Bob's location is off: the server answers at once, without a position
        notificationManager().cancelAll();
        // With location reported off, the next request must bring a confirmation without any
        // position.
        com.telleza.api.model.DeviceStatus off = new com.telleza.api.model.DeviceStatus();
        off.setLocationEnabled(false);
        asUser("bob@example.com", () -> await(api().getUserService().updateDeviceStatus(off)));
        asUser("ana@example.com", () -> await(circles().requestLocation(bobUser, circle)));
        assertEquals(List.of("location_confirmed"), deliver());
        waitFor(() -> shown("Bob could not be located"));
    }

    /**
     * Takes a user's pending pushes and keeps only their event names.
     */
    private List<String> events(long userId) {
        List<String> events = new ArrayList<>();
        for (Map<String, String> push : server.takePushes(userId)) {
            events.add(push.get("event"));
        }
        return events;
    }

    /**
     * A contact that carries only this email, used for invitations.
     */
    private static com.telleza.api.model.Contact contact(String email) {
        com.telleza.api.model.Contact contact = new com.telleza.api.model.Contact();
        contact.getEmails().add(email);
        return contact;
    }
}
