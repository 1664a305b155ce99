/*
 * Holds the app's whole in-memory model in the process-wide Application object: circles, pending
 * circles, members, users, vehicles, places, their avatars, positions, activities, chat messages
 * and invitations, plus sets of registered listeners. Each entity lives in its own map keyed by
 * id. Relations are kept as id lists or nested id maps (circle to members, circle to places, place
 * to members, circle plus user or vehicle to member), and getters resolve these back to objects on
 * each read. The remove methods cascade through these indexes and unregister objects from
 * KeyRegistry, and clearCache empties everything when memory runs moderately low. Callers hand
 * events to the notify methods, which post to the main looper so every listener callback runs on
 * the UI thread.
 */
package com.telleza.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.telleza.R;
import com.telleza.api.model.Activity;
import com.telleza.api.model.Avatar;
import com.telleza.api.model.ChatMessage;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.app.key.KeyRegistry;
import com.telleza.app.service.TellezaServiceReceiver;
import com.telleza.app.service.devicestatus.ServiceListener;
import com.telleza.app.service.notification.NotificationService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TellezaApplication extends MultiDexApplication {

	/**
	 * Log tag made from the simple class name, used by onTrimMemory when it logs a cache wipe.
	 */
	private static final String logTag = TellezaApplication.class.getSimpleName();

	// Analytics
	private Tracker tracker;

	// Invitations
	private List<Invitation> invitations;

	// Current user and circle
	private Long currentUserId;
	/**
	 * Only the id is kept; getCurrentCircle resolves it from circles, so it yields null until a
	 * circle with this id has been put there.
	 */
	private Long currentCircleId;

	// Pending data
	private Map<Long, Circle> pendingCircles;

	// Circle related data
	private Map<Long, Circle> circles;
	/**
	 * Per-circle caches keyed by circle id; removeCircle drops each of these entries except the
	 * two id-list maps, which removePlace and removeMember leave as empty lists.
	 */
	private Map<Long, Avatar> circleAvatars;
	/**
	 * Ordered member ids per circle in putMember order; getCircleMembers and getCircleUserMembers
	 * read it.
	 */
	private Map<Long, List<Long>> circleMemberIds;
	/**
	 * Place ids per circle, newest first, because putPlace inserts new ids at index 0.
	 */
	private Map<Long, List<Long>> circlePlaceIds;
	/**
	 * Chat list per circle; the add methods put new single messages at index 0.
	 */
	private Map<Long, List<ChatMessage>> circleChatMessages;
	/**
	 * Kept sorted and cut to at most two entries by putCircleActivities and addCircleActivity.
	 */
	private Map<Long, List<Activity>> circleActivities;

	// Member related data
	private Map<Long, Member> members;
	/**
	 * One latest activity per member id. It is separate from the activity lists, and removePlace
	 * clears it when it points at the removed place.
	 */
	private Map<Long, Activity> memberLastActivity;
	/**
	 * Activity lists per member id; addActivity inserts at the front, while addMemberActivities
	 * appends at the end.
	 */
	private Map<Long, List<Activity>> memberActivities;

	// User related data
	private Map<Long, User> users;
	/**
	 * The user and vehicle caches below are keyed by user or vehicle id, not member id, so one
	 * user's positions and avatar are shared by all circles the user belongs to.
	 */
	private Map<Long, Avatar> userAvatars;
	/**
	 * Latest positions per user id, set by setUserPositions and read by id or through a member's
	 * user id.
	 */
	private Map<Long, Positions> userPositions;

	// Vehicle related data
	private Map<Long, Vehicle> vehicles;
	/**
	 * Vehicle avatars keyed by vehicle id, each holding the vehicle's avatar path beside the
	 * bitmap.
	 */
	private Map<Long, Avatar> vehicleAvatars;
	/**
	 * Latest positions per vehicle id, read by id or through a member's vehicle id.
	 */
	private Map<Long, Positions> vehiclePositions;

	// Place related data
	private Map<Long, Place> places;
	/**
	 * Place avatars keyed by place id; removePlace drops the entry.
	 */
	private Map<Long, Avatar> placeAvatars;
	/**
	 * Member ids per place. addPlaceMember inserts at the front; setPlaceMemberIds replaces the
	 * whole list.
	 */
	private Map<Long, List<Long>> placeMemberIds;

	// Place related activities
	private Map<Long, List<Activity>> placeActivities;

	// Circle member mappings
	private Map<Long, Map<Long, Long>> circleUserMembers;
	/**
	 * Reverse lookup from circle id to (vehicle id to member id), mirroring circleUserMembers for
	 * user members; putMember fills it and getVehicleMember reads it.
	 */
	private Map<Long, Map<Long, Long>> circleVehicleMembers;

	// Registered listeners
	private Set<NotificationService.PositionsListener> positionListeners;
	/**
	 * Listener sets are HashSets, so registering the same listener twice has no effect and
	 * notification order is unspecified.
	 */
	private Set<NotificationService.ActivityListener> activityListeners;
	private Set<NotificationService.InvitationListener> invitationListeners;
	private Set<NotificationService.ChatEventListener> chatListeners;
	private Set<NotificationService.CircleUserListener> circleUserListeners;
	private Set<NotificationService.UserListener> userListeners;

	// Background service listeners
	private Set<ServiceListener> serviceListeners;

	/**
	 * All collections are null until this runs, so every accessor below depends on onCreate having
	 * completed.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Builds the tracker and every collection once per process; clearCache later empties them
		// but never replaces them.
		initCollections();
	}

	/**
	 * @see android.app.Application#onTrimMemory(int)
	 */
	@Override
	public void onTrimMemory(int level) {
		// TRIM_MEMORY_MODERATE and every higher level (such as TRIM_MEMORY_COMPLETE) trigger a
		// full wipe; lower levels keep the cache.
		super.onTrimMemory(level);

		// clearCache also resets the current user and circle and empties all listener sets, so
		// anything that was listening must register again.
		if (level >= TRIM_MEMORY_MODERATE) {
			Log.i(logTag, "The memory level TRIM_MEMORY_MODERATE was reached. Cleaning all cache data...");
			clearCache();
		}
	}

	/**
	 * Initializes the collections. Also creates the analytics tracker.
	 */
	private void initCollections() {
		// The tracker is configured from the global_tracker XML resource and is handed out by
		// getTracker.
		tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);

		invitations = new ArrayList<>();

		pendingCircles = new HashMap<>();
		// LinkedHashMap keeps circles in first-insertion order for getCircles; putting an existing
		// id again replaces the value but keeps its place in that order.
		circles = new LinkedHashMap<>();
		circleAvatars = new HashMap<>();
		circlePlaceIds = new HashMap<>();
		circleMemberIds = new HashMap<>();
		circleChatMessages = new HashMap<>();
		circleActivities = new HashMap<>();

		members = new HashMap<>();
		memberLastActivity = new HashMap<>();
		memberActivities = new HashMap<>();

		users = new HashMap<>();
		userAvatars = new HashMap<>();
		userPositions = new HashMap<>();

		circleUserMembers = new HashMap<>();

		vehicles = new HashMap<>();
		vehicleAvatars = new HashMap<>();
		vehiclePositions = new HashMap<>();

		circleVehicleMembers = new HashMap<>();

		places = new HashMap<>();
		placeAvatars = new HashMap<>();
		placeMemberIds = new HashMap<>();
		placeActivities = new HashMap<>();

		positionListeners = new HashSet<>();
		activityListeners = new HashSet<>();
		invitationListeners = new HashSet<>();
		chatListeners = new HashSet<>();
		circleUserListeners = new HashSet<>();
		userListeners = new HashSet<>();
		serviceListeners = new HashSet<>();
	}

	/**
	 * Clears the cached data.
	 */
	public void clearCache() {
		// Current user information
		currentUserId = null;
		// Resetting both ids makes getCurrentUser and getCurrentCircle return null until they are
		// set again.
		currentCircleId = null;

		// Clear collections
		invitations.clear();

		pendingCircles.clear();
		circles.clear();
		circleAvatars.clear();
		circlePlaceIds.clear();
		circleMemberIds.clear();
		circleChatMessages.clear();
		circleActivities.clear();

		members.clear();
		memberLastActivity.clear();
		memberActivities.clear();

		users.clear();
		userAvatars.clear();
		userPositions.clear();

		circleUserMembers.clear();

		vehicles.clear();
		vehicleAvatars.clear();
		vehiclePositions.clear();

		circleVehicleMembers.clear();

		places.clear();
		placeAvatars.clear();
		placeMemberIds.clear();
		placeActivities.clear();

		positionListeners.clear();
		activityListeners.clear();
		invitationListeners.clear();
		chatListeners.clear();
		circleUserListeners.clear();
		userListeners.clear();

		serviceListeners.clear();

		// Also clear the cache store
		KeyRegistry.getInstance().clear();
	}

	public Tracker getTracker() {
		return tracker;
	}

	// -------------------------------------------------------
	// Invitations
	// -------------------------------------------------------

	public void addInvitations(List<Invitation> newInvitations) {
		// Each element goes through addInvitation, so duplicates by equals are dropped; a null
		// list throws.
		for (Invitation newInvitation : newInvitations) {
			addInvitation(newInvitation);
		}
	}

	public void addInvitation(Invitation invitation) {
		// contains uses Invitation.equals and scans the list, so each add is linear in the list's
		// length.
		if (!invitations.contains(invitation)) {
			invitations.add(invitation);
		}
	}

	public void removeInvitation(Invitation invitation) {
		invitations.remove(invitation);
	}

	public List<Invitation> getInvitations() {
		// Returns the live list, so changes made by callers affect the cache directly.
		return invitations;
	}

	// -------------------------------------------------------
	// Current user, circle and member
	// -------------------------------------------------------

	public Long getCurrentUserId() {
		return currentUserId;
	}

	public User getCurrentUser() {
		// Looks up the stored id in users, so the result is null if that user was never put or the
		// cache was cleared.
		return users.get(currentUserId);
	}

	public void setCurrentUser(User user) {
		if (user != null) {
			// Stores both the id and the user object; a null user is ignored and the previous
			// current user stays.
			currentUserId = user.getId();
			putUser(user);
		}
	}

	public Long getCurrentCircleId() {
		return currentCircleId;
	}

	public Circle getCurrentCircle() {
		return circles.get(currentCircleId);
	}

	public void setCurrentCircle(Circle circle) {
		if (circle != null) {
			// Only the id is recorded; the circle itself must be put with putCircle or syncCircles
			// for getCurrentCircle to find it.
			currentCircleId = circle.getId();
		}
	}

	// -------------------------------------------------------
	// Circles
	// -------------------------------------------------------

	public void syncCircles(List<Circle> circles) {
		// Puts every incoming circle, then removes every cached circle absent from the incoming
		// list. Membership uses Circle.equals and hashCode. Example: cache holds 1,2,3 and the
		// list holds 2,4, so the cache becomes 1,2,3,4 and then 2,4, with circles 1 and 3 losing
		// their places, members, activities, chat and avatars.
		Set<Circle> updatedCircles = new HashSet<>();
		for (Circle circle : circles) {
			putCircle(circle);
			updatedCircles.add(circle);
		}

		// Iterate over a copy, removeCircle modifies the circles map
		for (Circle circle : new ArrayList<>(this.circles.values())) {
			if (!updatedCircles.contains(circle)) {
				// TODO This also removes objects from the cache store
				removeCircle(circle);
			}
		}
	}

	public void putCircle(Circle circle) {
		if (circle != null) {
			// Replaces any circle with the same id; a null circle is ignored.
			circles.put(circle.getId(), circle);
		}
	}

	public void putCircles(List<Circle> circles) {
		if (circles != null) {
			for (Circle circle : circles) {
				putCircle(circle);
			}
		}
	}

	public void removeCircle(Circle circle) {
		if (circle != null) {
			// Places are removed before members and the circle itself because removePlace looks up
			// this circle and its members to clear their last activities; with the reverse order
			// that cleanup would find nothing.
			removePlaces(getCirclePlaces(circle));
			removeMembers(getCircleMembers(circle));

			circleActivities.remove(circle.getId());
			circleChatMessages.remove(circle.getId());
			circleAvatars.remove(circle.getId());
			circles.remove(circle.getId());

			// The circle is also dropped from KeyRegistry under its class and id.
			KeyRegistry.getInstance().unregister(Circle.class, circle.getId());
		}
	}

	public List<Circle> getCircles() {
		// A fresh list in insertion order, so callers may change it without touching the map.
		return new ArrayList<>(circles.values());
	}

	public Collection<Circle> getOwnedCircles() {
		List<Circle> ownedCircles = new ArrayList<>();
		// Without a current user the result is empty; otherwise circles are matched by comparing
		// their owner id with currentUserId.
		if (currentUserId != null) {
			for (Circle circle : getCircles()) {
				if (circle.getOwnerId().equals(currentUserId)) {
					ownedCircles.add(circle);
				}
			}
		}
		return ownedCircles;
	}

	public Circle getCircle(Long circleId) {
		return circles.get(circleId);
	}

	// -------------------------------------------------------
	// Pending Circles
	// -------------------------------------------------------

	public void putPendingCircle(Circle circle) {
		if (circle != null) {
			// Pending circles are a separate map that syncCircles and removeCircle never touch;
			// only clearCache empties it.
			pendingCircles.put(circle.getId(), circle);
		}
	}

	public void putPendingCircles(List<Circle> pending) {
		// A null list throws; null elements are skipped by putPendingCircle.
		for (Circle circle : pending) {
			putPendingCircle(circle);
		}
	}

	public Circle getPendingCircle(Long circleId) {
		return pendingCircles.get(circleId);
	}

	// -------------------------------------------------------
	// Activities (Circle, Member, User)
	// -------------------------------------------------------

	public void setCircleActivities(Circle circle, List<Activity> activities) {
		if (circle != null) {
			// Wraps the single list in a one-entry map so it goes through the same sort-and-trim
			// path as putCircleActivities.
			Map<Long, List<Activity>> activityMap = new HashMap<>();
			activityMap.put(circle.getId(), activities);
			putCircleActivities(activityMap);
		}
	}

	public void putCircleActivities(Map<Long, List<Activity>> activitiesMap) {
		// Sorts each given list in place by Activity's natural order and cuts it to two entries
		// before storing it. The caller's lists are therefore changed and then kept as the cached
		// lists. Existing lists for the same circle ids are replaced.
		for (List<Activity> activities : activitiesMap.values()) {
			Collections.sort(activities);
			trimActivities(activities);
		}
		circleActivities.putAll(activitiesMap);
	}

	public void setPlaceActivities(Place place, List<Activity> list) {
		if (place != null) {
			// Stored as given, with no sorting or trimming, unlike the circle lists.
			placeActivities.put(place.getId(), list);
		}
	}

	public void setMemberActivities(Member member, List<Activity> list) {
		if (member != null) {
			this.memberActivities.put(member.getId(), list);
		}
	}

	public void addCircleActivity(Circle circle, Activity activity) {
		if (circle != null && activity != null) {
			// Creates the circle's list on first use so the add below always has a list to work
			// on.
			if (!circleActivities.containsKey(circle.getId())) {
				circleActivities.put(circle.getId(), new ArrayList<Activity>());
			}
			List<Activity> activities = circleActivities.get(circle.getId());
			// Duplicates by equals are ignored. Otherwise the list is re-sorted and cut to two.
			// Example: with [A,B] and a new C that sorts between them, [A,C,B] becomes [A,C]; a C
			// that sorts last is added and then dropped.
			if (!activities.contains(activity)) {
				activities.add(activity);

				Collections.sort(activities);
				trimActivities(activities);
			}
		}
	}

	/**
	 * Adds an activity at the front of the member's activity list.
	 */
	private void addMemberActivity(Member member, Activity activity) {
		// Creates the member's list on demand, then inserts at index 0 so newer activities come
		// first; nothing is deduplicated or trimmed.
		List<Activity> activities = this.memberActivities.get(member.getId());
		if (activities == null) {
			activities = new ArrayList<>();
			this.memberActivities.put(member.getId(), activities);
		}
		activities.add(0, activity);
	}

	/**
	 * Adds an activity to the internal list. The activity is added dependant on its content.
	 * 
	 * If it concerns a member, it will be added to that member. If it concerns a place, it will be added to the place.
	 */
	public void addActivity(Activity activity) {
		if (activity != null) {
			// A Circle built from the id alone is enough because getUserMember and
			// getVehicleMember only read its id.
			Circle circle = new Circle(activity.getCircleId());

			// The activity is filed under every party it names: the user's member, the vehicle's
			// member and the related user's member in that circle, plus the place. Parties with no
			// cached member are skipped without error, and circle activity lists are not touched
			// here.
			if (activity.getUserId() != null) {
				Member member = getUserMember(circle, new User(activity.getUserId()));
				if (member != null) {
					addMemberActivity(member, activity);
				}
			}
			if (activity.getVehicleId() != null) {
				Member member = getVehicleMember(circle, new Vehicle(activity.getVehicleId()));
				if (member != null) {
					addMemberActivity(member, activity);
				}
			}
			if (activity.getRelatedId() != null) {
				Member member = getUserMember(circle, new User(activity.getRelatedId()));
				if (member != null) {
					addMemberActivity(member, activity);
				}
			}
			if (activity.getPlaceId() != null) {
				// Unlike the member branches, the place list is created even if no Place with that
				// id is cached.
				List<Activity> activities = placeActivities.get(activity.getPlaceId());
				if (activities == null) {
					activities = new ArrayList<>();
					placeActivities.put(activity.getPlaceId(), activities);
				}
				activities.add(0, activity);
			}
		}
	}

	public void addMemberActivities(Member member, List<Activity> activities) {
		List<Activity> memberActivities = getMemberActivities(member);
		// Appends after the existing entries, so these activities sit behind ones added through
		// addActivity. With a null member the list is a detached throwaway and the activities are
		// lost.
		memberActivities.addAll(activities);
	}

	public void addPlaceActivities(Place place, List<Activity> activities) {
		// Same append rule as for members, using the place's list; a null place again yields a
		// throwaway list.
		List<Activity> placetActivities = getPlaceActivities(place);
		placetActivities.addAll(activities);
	}

	private void trimActivities(List<Activity> activities) {
		// Removes from the end until two remain. Example: five sorted entries lose indices 4, 3
		// and 2, leaving the first two.
		while (activities.size() > 2) {
			// Keep only the first two entries
			activities.remove(activities.size() - 1);
		}
	}

	public List<Activity> getCircleActivities(Circle circle) {
		// The circle must be non-null, unlike the place and member variants. An empty list is
		// stored on first access and the live list is returned.
		if (!circleActivities.containsKey(circle.getId())) {
			circleActivities.put(circle.getId(), new ArrayList<Activity>());
		}
		return circleActivities.get(circle.getId());
	}

	public List<Activity> getPlaceActivities(Place place) {
		// A null place gets a new unstored list; otherwise the stored list is created if needed
		// and returned live, so callers' additions persist.
		List<Activity> activities = null;
		if (place == null) {
			activities = new ArrayList<>();
		} else {
			if (!placeActivities.containsKey(place.getId())) {
				placeActivities.put(place.getId(), new ArrayList<Activity>());
			}
			activities = placeActivities.get(place.getId());
		}
		return activities;
	}

	public List<Activity> getMemberActivities(Member member) {
		List<Activity> activities = null;
		if (member == null) {
			activities = new ArrayList<>();
		} else {
			if (!memberActivities.containsKey(member.getId())) {
				memberActivities.put(member.getId(), new ArrayList<Activity>());
			}
			activities = memberActivities.get(member.getId());
		}
		return activities;
	}

	// -------------------------------------------------------
	// Users
	// -------------------------------------------------------

	public void putUser(User user) {
		if (user != null) {
			// Replaces any user with the same id; a null user is ignored.
			users.put(user.getId(), user);
		}
	}

	/**
	 * Each element goes through putUser; a null list is ignored.
	 */
	public void putUsers(List<User> roles) {
		if (roles != null) {
			for (User user : roles) {
				putUser(user);
			}
		}
	}

	public User getUser(Long userId) {
		return users.get(userId);
	}

	public User getMemberUser(Member member) {
		// Resolves through the member's user id, so for a vehicle member the result depends on
		// what getUserId returns for it.
		return member == null ? null : getUser(member.getUserId());
	}

	public List<User> getCircleUsers(Circle circle) {
		List<User> circleUsers = new ArrayList<>();
		// Walks the circle's members in putMember order, keeps user members only, and skips those
		// whose User is not cached.
		for (Member member : getCircleMembers(circle)) {
			if (member.isUserMember()) {
				User user = getUser(member.getUserId());
				if (user != null) {
					circleUsers.add(user);
				}
			}
		}
		return circleUsers;
	}

	// -------------------------------------------------------
	// Vehicle
	// -------------------------------------------------------

	public void putVehicle(Vehicle vehicle) {
		if (vehicle != null) {
			vehicles.put(vehicle.getId(), vehicle);
		}
	}

	public Vehicle getVehicle(Long vehicleId) {
		return vehicles.get(vehicleId);
	}

	public Vehicle getMemberVehicle(Member member) {
		return member == null ? null : getVehicle(member.getVehicleId());
	}

	public List<Vehicle> getCircleVehicles(Circle circle) {
		List<Vehicle> circleVehicles = new ArrayList<>();
		// Same walk as getCircleUsers but for vehicle members, skipping vehicles that are not
		// cached.
		for (Member member : getCircleMembers(circle)) {
			if (member.isVehicleMember()) {
				Vehicle vehicle = getVehicle(member.getVehicleId());
				if (vehicle != null) {
					circleVehicles.add(vehicle);
				}
			}
		}
		return circleVehicles;
	}

	// -------------------------------------------------------
	// Avatars
	// -------------------------------------------------------

	public Avatar getUserAvatar(User user) {
		return user == null ? null : userAvatars.get(user.getId());
	}

	/**
	 * Pairs the bitmap with the avatar path the user carries at the moment it is cached; a null
	 * bitmap removes the cached avatar instead.
	 */
	public void setUserAvatar(User user, Bitmap avatar) {
		if (user != null) {
			if (avatar != null) {
				Avatar cached = new Avatar();
				cached.setPath(user.getAvatar());
				cached.setImage(avatar);
				userAvatars.put(user.getId(), cached);
			} else {
				userAvatars.remove(user.getId());
			}
		}
	}

	public Avatar getVehicleAvatar(Vehicle vehicle) {
		return vehicle == null ? null : vehicleAvatars.get(vehicle.getId());
	}

	/**
	 * Same caching rule as setUserAvatar, keyed by vehicle id and using the vehicle's avatar path.
	 */
	public void setVehicleAvatar(Vehicle vehicle, Bitmap avatar) {
		if (vehicle != null) {
			if (avatar != null) {
				Avatar cached = new Avatar();
				cached.setPath(vehicle.getAvatar());
				cached.setImage(avatar);
				vehicleAvatars.put(vehicle.getId(), cached);
			} else {
				vehicleAvatars.remove(vehicle.getId());
			}
		}
	}

	public Avatar getCircleAvatar(Circle circle) {
		return circle == null ? null : circleAvatars.get(circle.getId());
	}

	/**
	 * Same caching rule, keyed by circle id; removeCircle also drops this entry.
	 */
	public void setCircleAvatar(Circle circle, Bitmap avatar) {
		if (circle != null) {
			if (avatar != null) {
				Avatar cached = new Avatar();
				cached.setPath(circle.getAvatar());
				cached.setImage(avatar);
				circleAvatars.put(circle.getId(), cached);
			} else {
				circleAvatars.remove(circle.getId());
			}
		}
	}

	public Avatar getPlaceAvatar(Place place) {
		return place == null ? null : placeAvatars.get(place.getId());
	}

	/**
	 * Same caching rule, keyed by place id; removePlace also drops this entry.
	 */
	public void setPlaceAvatar(Place place, Bitmap avatar) {
		if (place != null) {
			if (avatar != null) {
				Avatar cached = new Avatar();
				cached.setPath(place.getAvatar());
				cached.setImage(avatar);
				placeAvatars.put(place.getId(), cached);
			} else {
				placeAvatars.remove(place.getId());
			}
		}
	}

	// -------------------------------------------------------
	// Place
	// -------------------------------------------------------

	public void setPlaceMemberIds(Place place, List<Long> memberIds) {
		// Replaces the place's list with the given ids in the same order, keeping only ids whose
		// Member is cached. Example: [5,7,9] with member 7 missing gives [5,9]. A null id list
		// throws after the old list has already been replaced.
		if (place != null) {
			placeMemberIds.put(place.getId(), new ArrayList<Long>());
			for (Long memberId : memberIds) {
				Member member = getMember(memberId);
				if (member != null) {
					placeMemberIds.get(place.getId()).add(member.getId());
				}
			}
		}
	}

	/**
	 * Creates the list on demand and inserts at the front only if the member id is not already
	 * there.
	 */
	public void addPlaceMember(Place place, Member member) {
		if (place != null && member != null) {
			if (!placeMemberIds.containsKey(place.getId())) {
				placeMemberIds.put(place.getId(), new ArrayList<Long>());
			}
			if (!placeMemberIds.get(place.getId()).contains(member.getId())) {
				placeMemberIds.get(place.getId()).add(0, member.getId());
			}
		}
	}

	public void removePlaceMember(Place place, Member member) {
		if (place != null && member != null) {
			if (placeMemberIds.containsKey(place.getId())) {
				// The id is added to a List<Long> elsewhere, so it is a Long or long; either way
				// this binds to List.remove(Object) and removes by value, not by index.
				placeMemberIds.get(place.getId()).remove(member.getId());
			}
		}
	}

	public List<Member> getPlaceMembers(Place place) {
		// A null place or an unknown place yields an empty list; ids without a cached Member are
		// skipped.
		List<Member> placeMembers = null;
		if (place == null) {
			placeMembers = new ArrayList<>();
		} else {
			List<Long> memberIds = placeMemberIds.get(place.getId());
			placeMembers = new ArrayList<>();
			if (memberIds != null) {
				for (Long memberId : memberIds) {
					Member member = getMember(memberId);
					if (member != null) {
						placeMembers.add(member);
					}
				}
			}
		}
		return placeMembers;
	}

	// -------------------------------------------------------
	// Member
	// -------------------------------------------------------

	public void putMembers(List<Member> members) {
		// A null list throws; each member is indexed by putMember.
		for (Member member : members) {
			putMember(member);
		}
	}

	public void putMember(Member member) {
		if (member != null) {
			// Add member to members map
			members.put(member.getId(), member);

			// Add a lookup map depending on the type
			if (member.isUserMember()) {
				// Any member that is not a user member is treated as a vehicle member and indexed
				// by its vehicle id.
				if (!circleUserMembers.containsKey(member.getCircleId())) {
					circleUserMembers.put(member.getCircleId(), new HashMap<Long, Long>());
				}
				circleUserMembers.get(member.getCircleId()).put(member.getUserId(), member.getId());
			} else {
				if (!circleVehicleMembers.containsKey(member.getCircleId())) {
					circleVehicleMembers.put(member.getCircleId(), new HashMap<Long, Long>());
				}
				circleVehicleMembers.get(member.getCircleId()).put(member.getVehicleId(), member.getId());
			}

			// Add membership to circle-members collection
			if (!circleMemberIds.containsKey(member.getCircleId())) {
				circleMemberIds.put(member.getCircleId(), new ArrayList<Long>());
			}
			List<Long> circleMembers = circleMemberIds.get(member.getCircleId());
			// Putting the same member again keeps its original position in the circle's list.
			if (!circleMembers.contains(member.getId())) {
				circleMembers.add(member.getId());
			}
		}
	}

	/**
	 * Undoes each index that putMember filled, then also drops the member from every place of its
	 * circle, clears its last activity and activity list, and unregisters it from KeyRegistry.
	 */
	public void removeMember(Member member) {
		if (member != null) {
			// Remove the user/vehicle from the lookup map
			if (member.isUserMember()) {
				if (circleUserMembers.containsKey(member.getCircleId())) {
					circleUserMembers.get(member.getCircleId()).remove(member.getUserId());
				}
			} else {
				if (circleVehicleMembers.containsKey(member.getCircleId())) {
					circleVehicleMembers.get(member.getCircleId()).remove(member.getVehicleId());
				}
			}

			// Remove from place members
			for (Place place : getCirclePlaces(new Circle(member.getCircleId()))) {
				removePlaceMember(place, member);
			}

			// Remove membership from circle member ids
			if (circleMemberIds.containsKey(member.getCircleId())) {
				// Also removes by value, since the member id is a Long or long.
				circleMemberIds.get(member.getCircleId()).remove(member.getId());
			}

			// Remove the member's activities
			memberLastActivity.remove(member.getId());
			memberActivities.remove(member.getId());

			// Remove from members map
			members.remove(member.getId());

			KeyRegistry.getInstance().unregister(Member.class, member.getId());
		}
	}

	public void removeMembers(List<Member> members) {
		for (Member member : members) {
			removeMember(member);
		}
	}

	/**
	 * For a user member, removes the vehicle members of the same circle whose vehicle owner is
	 * that user. Only cached vehicles are checked. getCircleVehicles returns a new list, so
	 * removing members inside the loop does not disturb the iteration.
	 */
	public void removeOwnedVehicleMembers(Member member) {
		if (member != null && member.isUserMember()) {
			Circle circle = new Circle(member.getCircleId());
			User user = new User(member.getUserId());
			for (Vehicle vehicle : getCircleVehicles(circle)) {
				if (vehicle.getOwnerId().equals(user.getId())) {
					Member vehicleMember = getVehicleMember(circle, vehicle);
					if (vehicleMember != null) {
						removeMember(vehicleMember);
					}
				}
			}
		}
	}

	public Member getMember(Long memberId) {
		return members.get(memberId);
	}

	public Member getCurrentUserMember(Circle circle) {
		// Null when there is no current user or the user has no member in this circle.
		return getUserMember(circle, getCurrentUser());
	}

	public Member getUserMember(Circle circle, User user) {
		if (circle != null && user != null) {
			// Both map levels must contain the key; even then the result is null if that member id
			// is no longer in members.
			if (circleUserMembers.containsKey(circle.getId()) && circleUserMembers.get(circle.getId()).containsKey(user.getId())) {
				return getMember(circleUserMembers.get(circle.getId()).get(user.getId()));
			}
		}
		return null;
	}

	public Member getVehicleMember(Circle circle, Vehicle vehicle) {
		if (circle != null && vehicle != null) {
			if (circleVehicleMembers.containsKey(circle.getId()) && circleVehicleMembers.get(circle.getId()).containsKey(vehicle.getId())) {
				return getMember(circleVehicleMembers.get(circle.getId()).get(vehicle.getId()));
			}
		}
		return null;
	}

	public Member getCurrentCircleMember() {
		// Combines the current circle and current user; null if either is unset or they have no
		// shared member.
		return getCurrentUserMember(getCurrentCircle());
	}

	public boolean isUserInCircle(User user, Circle circle) {
		Member member = getUserMember(circle, user);
		return member != null;
	}

	public List<Member> getCircleMembers(Circle circle) {
		List<Member> circleMembers = new ArrayList<>();
		// A new list in putMember order; a null or unknown circle yields an empty list.
		if (circle != null && circleMemberIds.containsKey(circle.getId())) {
			// Circle member has been added before
			for (Long memberId : circleMemberIds.get(circle.getId())) {
				circleMembers.add(members.get(memberId));
			}
		}
		return circleMembers;
	}

	public List<Member> getCircleUserMembers(Circle circle) {
		List<Member> circleMembers = new ArrayList<>();
		if (circle != null && circleMemberIds.containsKey(circle.getId())) {
			// Circle member has been added before
			for (Long memberId : circleMemberIds.get(circle.getId())) {
				// Filters the same id list to user members, keeping the circle's order.
				Member member = members.get(memberId);
				if (member.isUserMember()) {
					circleMembers.add(member);
				}
			}
		}
		return circleMembers;
	}

	// -------------------------------------------------------
	// Place
	// -------------------------------------------------------

	public void putPlaces(List<Place> circlePlaces) {
		if (circlePlaces != null) {
			for (Place place : circlePlaces) {
				putPlace(place);
			}
		}
	}

	public void putPlace(Place place) {
		if (place != null) {
			// Replaces the place by id, and inserts its id at the front of the circle's list only
			// when new. Example: putting places 1, 2, 3 gives [3,2,1]; putting 2 again keeps that
			// order.
			places.put(place.getId(), place);
			if (!circlePlaceIds.containsKey(place.getCircleId())) {
				circlePlaceIds.put(place.getCircleId(), new ArrayList<Long>());
			}
			List<Long> circlePlaces = circlePlaceIds.get(place.getCircleId());
			if (!circlePlaces.contains(place.getId())) {
				circlePlaces.add(0, place.getId());
			}
		}
	}

	public void updatePlace(Place place) {
		// Identical to putPlace, so an update keeps the place's position in its circle's list.
		putPlace(place);
	}

	public void removePlace(Place place) {
		if (place != null) {
			// Clear the last activity of members whose last activity refers to this place

			Circle circle = getCircle(place.getCircleId());
			if (circle != null) {
				for (Member member : getCircleMembers(circle)) {
					Activity activity = getMemberActivity(member);
					if (activity != null) {
						if (place.getId().equals(activity.getPlaceId())) {
							memberLastActivity.remove(member.getId());
						}
					}
				}
			}

			if (circlePlaceIds.containsKey(place.getCircleId())) {
				circlePlaceIds.get(place.getCircleId()).remove(place.getId());
			}
			placeActivities.remove(place.getId());
			placeMemberIds.remove(place.getId());
			placeAvatars.remove(place.getId());
			places.remove(place.getId());

			KeyRegistry.getInstance().unregister(Place.class, place.getId());

			// Remove all stored activities
			KeyRegistry.getInstance().unregisterClass(Activity.class);
		}
	}

	/**
	 * A null list throws; each place is removed by removePlace.
	 */
	public void removePlaces(List<Place> places) {
		for (Place place : places) {
			removePlace(place);
		}
	}

	public Place getPlace(Long placeId) {
		return places.get(placeId);
	}

	public boolean hasPlaces(Circle circle) {
		boolean hasPlaces = false;
		if (circle != null) {
			List<Long> placeIds = circlePlaceIds.get(circle.getId());
			// True only when the circle has at least one place id; the Place objects themselves
			// are not checked.
			hasPlaces = placeIds != null && !placeIds.isEmpty();
		}
		return hasPlaces;
	}

	public List<Place> getCirclePlaces(Circle circle) {
		List<Place> circlePlaces = new ArrayList<>();
		if (circle != null && circlePlaceIds.containsKey(circle.getId())) {
			// Circle place has been added before
			for (Long placeId : circlePlaceIds.get(circle.getId())) {
				// Returns places newest first, following the order putPlace builds.
				circlePlaces.add(places.get(placeId));
			}
		}
		return circlePlaces;
	}

	// -------------------------------------------------------
	// Member position
	// -------------------------------------------------------

	public Activity getMemberActivity(Member member) {
		// Reads the single latest activity, which is separate from the member's activity list.
		return member == null ? null : memberLastActivity.get(member.getId());
	}

	public void setMemberActivity(Member member, Activity activity) {
		// Null members or activities are ignored, so this never clears an entry; removePlace,
		// removeMember and clearCache do that.
		if (member != null && activity != null) {
			memberLastActivity.put(member.getId(), activity);
		}
	}

	public Positions getUserPositions(User user) {
		return user == null ? null : userPositions.get(user.getId());
	}

	public Positions getMemberUserPositions(Member member) {
		// Keyed by the member's user id, so every member of the same user returns the same
		// positions.
		return member == null ? null : userPositions.get(member.getUserId());
	}

	public void setUserPositions(User user, Positions position) {
		if (user != null && position != null) {
			// Replaces the previous positions for this user; a null position leaves the old value
			// in place.
			userPositions.put(user.getId(), position);
		}
	}

	public Positions getVehiclePositions(Vehicle vehicle) {
		return vehicle == null ? null : vehiclePositions.get(vehicle.getId());
	}

	public Positions getMemberVehiclePositions(Member member) {
		// Keyed by the member's vehicle id, so every member of the same vehicle shares the same
		// positions.
		return member == null ? null : vehiclePositions.get(member.getVehicleId());
	}

	public void setVehiclePositions(Vehicle vehicle, Positions position) {
		if (vehicle != null && position != null) {
			vehiclePositions.put(vehicle.getId(), position);
		}
	}

	// -------------------------------------------------------
	// Chat
	// -------------------------------------------------------

	public List<ChatMessage> getCircleChatMessages(Circle circle) {
		// A null circle gets a new unstored list. Otherwise a missing or null stored list is
		// replaced by a new stored one, so the other chat methods always get a live list.
		List<ChatMessage> messages = null;
		if (circle == null) {
			messages = new ArrayList<>();
		} else {
			messages = circleChatMessages.get(circle.getId());
			if (messages == null) {
				messages = new ArrayList<>();
				circleChatMessages.put(circle.getId(), messages);
			}
		}
		return messages;
	}

	public void setCircleChatMessages(Circle circle, List<ChatMessage> messages) {
		if (circle != null) {
			// Stores the caller's list itself; storing null is allowed, and the next read then
			// replaces it with an empty list.
			circleChatMessages.put(circle.getId(), messages);
		}
	}

	public void addChatMessage(Circle circle, ChatMessage message) {
		List<ChatMessage> circleMessages = getCircleChatMessages(circle);
		// Index 0 holds the newest message in this list's order.
		circleMessages.add(0, message);
	}

	public void addChatMessages(Circle circle, List<ChatMessage> messages, boolean afterLast) {
		List<ChatMessage> circleMessages = getCircleChatMessages(circle);
		if (!afterLast) {
			// false puts the batch in front, keeping the batch's own order; true appends it.
			// Example: [C,B] with batch [E,D] becomes [E,D,C,B] or [C,B,E,D].
			circleMessages.addAll(0, messages);
		} else {
			circleMessages.addAll(messages);
		}
	}

	public void removeChatMessages(Circle circle, List<ChatMessage> messages) {
		List<ChatMessage> circleMessages = getCircleChatMessages(circle);
		// Matches by ChatMessage.equals; messages not in the list are ignored.
		circleMessages.removeAll(messages);
	}

	public void clearChatMessages(Circle circle) {
		List<ChatMessage> circleMessages = getCircleChatMessages(circle);
		circleMessages.clear();
	}

	// -------------------------------------------------------
	// Account
	// -------------------------------------------------------

	public void setPremium(boolean premium) {
		// Changes the cached User object in place; without a current user this does nothing.
		User user = getCurrentUser();
		if (user != null) {
			user.setPremium(premium);
		}
	}

	// -------------------------------------------------------
	// Location service
	// -------------------------------------------------------

	public void startService() {
		// Explicit broadcast to TellezaServiceReceiver. Only the action string tells start from
		// stop.
		Intent intent = new Intent(this, TellezaServiceReceiver.class);
		intent.setAction("com.telleza.intent.action.START_SERVICE");
		sendBroadcast(intent);
	}

	public void stopService() {
		// Mirrors startService, differing only in the action string the receiver checks.
		Intent intent = new Intent(this, TellezaServiceReceiver.class);
		intent.setAction("com.telleza.intent.action.STOP_SERVICE");
		sendBroadcast(intent);
	}

	// -------------------------------------------------------
	// Notifications
	// -------------------------------------------------------

	public void addPositionListener(NotificationService.PositionsListener listener) {
		// Duplicate registrations collapse because the set holds each listener once.
		positionListeners.add(listener);
	}

	public void removePositionListener(NotificationService.PositionsListener listener) {
		positionListeners.remove(listener);
	}

	public void addActivityListener(NotificationService.ActivityListener listener) {
		activityListeners.add(listener);
	}

	public void removeActivityListener(NotificationService.ActivityListener listener) {
		activityListeners.remove(listener);
	}

	public void addInvitationListener(NotificationService.InvitationListener listener) {
		invitationListeners.add(listener);
	}

	public void removeInvitationListener(NotificationService.InvitationListener listener) {
		invitationListeners.remove(listener);
	}

	public void addChatListener(NotificationService.ChatEventListener listener) {
		chatListeners.add(listener);
	}

	public void removeChatListener(NotificationService.ChatEventListener listener) {
		chatListeners.remove(listener);
	}

	/**
	 * Lets callers check whether any chat screen is currently registered before dispatching.
	 */
	public boolean hasChatListeners() {
		return !chatListeners.isEmpty();
	}

	public void addCircleUserListener(NotificationService.CircleUserListener listener) {
		circleUserListeners.add(listener);
	}

	public void removeCircleUserListener(NotificationService.CircleUserListener listener) {
		circleUserListeners.remove(listener);
	}

	public void addUserListener(NotificationService.UserListener listener) {
		userListeners.add(listener);
	}

	public void removeUserListener(NotificationService.UserListener listener) {
		userListeners.remove(listener);
	}

	public void addServiceListener(ServiceListener listener) {
		serviceListeners.add(listener);
	}

	public void removeServiceListener(ServiceListener listener) {
		serviceListeners.remove(listener);
	}

	public void notifyInvitation(final Invitation invitation) {
		// A new Handler on the main looper runs the loop there, so this can be called from any
		// thread. The listener set is read when the Runnable runs, not when it is posted.
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (NotificationService.InvitationListener callback : invitationListeners) {
					callback.onInvitation(invitation);
				}
			}
		});
	}

	public void notifyActivity(final Activity activity) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (NotificationService.ActivityListener callback : activityListeners) {
					callback.onActivity(activity);
				}
			}
		});
	}

	/**
	 * Calls onPositions on every PositionsListener with the user positions.
	 */
	public void notifyPosition(final Positions position) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (NotificationService.PositionsListener callback : positionListeners) {
					callback.onPositions(position);
				}
			}
		});
	}

	/**
	 * Shares the listener set with notifyPosition but calls onVehiclePositions instead.
	 */
	public void notifyVehiclePositions(final Positions position) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (NotificationService.PositionsListener callback : positionListeners) {
					callback.onVehiclePositions(position);
				}
			}
		});
	}

	/**
	 * Calls onChatMessage on every chat listener on the main thread.
	 */
	public void notifyChatMessage(final ChatMessage message) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (NotificationService.ChatEventListener callback : chatListeners) {
					callback.onChatMessage(message);
				}
			}
		});
	}

	/**
	 * Both arguments are captured as they are passed and delivered unchanged to every
	 * CircleUserListener.
	 */
	public void notifyCircleUser(final Circle circle, final User user) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (NotificationService.CircleUserListener callback : circleUserListeners) {
					callback.onCircleUser(circle, user);
				}
			}
		});
	}

	/**
	 * Calls onUserAdded on every UserListener on the main thread.
	 */
	public void notifyUserAdded(final User user) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (NotificationService.UserListener callback : userListeners) {
					callback.onUserAdded(user);
				}
			}
		});
	}

	/**
	 * Calls onUserRemoved on the same UserListener set that notifyUserAdded uses.
	 */
	public void notifyUserRemoved(final User user) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (NotificationService.UserListener callback : userListeners) {
					callback.onUserRemoved(user);
				}
			}
		});
	}

	/**
	 * Calls onServiceStarted on every ServiceListener on the main thread.
	 */
	public void notifyServiceStarted() {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener callback : serviceListeners) {
					callback.onServiceStarted();
				}
			}
		});
	}

	/**
	 * Calls onServiceStopped on the same set; clearCache empties it too, so listeners registered
	 * before a wipe are not called.
	 */
	public void notifyServiceStopped() {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (ServiceListener callback : serviceListeners) {
					callback.onServiceStopped();
				}
			}
		});
	}
}
