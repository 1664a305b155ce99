/*
 * Stores the app's user settings in the default SharedPreferences under "section:name" keys. These
 * cover the general settings (emergency number, notification sound, vibration, muting,
 * follow-answer mode, satellite view), the sets of follower and followed ids, a
 * per-place-and-member switch for arrival and for leave notifications, and showcase flags. Every
 * method reopens the default preferences from the given Context, and every write uses apply(), so
 * it returns before the value reaches disk. The set-valued entries are changed by reading a copy,
 * editing it and writing the whole set back.
 */
package com.telleza.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.app.model.ConsentMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPreferences
{
	/**
	 * Returns "112" until a number has been saved.
	 */
	public static String getEmergencyNumber(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("general_settings:emergency_number", "112");
	}

	public static void setEmergencyNumber(Context context, String number) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("general_settings:emergency_number", number).apply();
	}

	/**
	 * Handles three states: no stored value gives the system default notification sound, an empty
	 * string gives null, and any other string is parsed as a Uri.
	 */
	public static Uri getNotificationSound(Context context) {
		Uri uri = null;
		String soundUri = PreferenceManager.getDefaultSharedPreferences(context).getString("general_settings:notification_sound", null);

		if (soundUri != null) {
			if (!soundUri.isEmpty()) {
				uri = Uri.parse(soundUri);
			}
		}
		else {
			uri = Settings.System.DEFAULT_NOTIFICATION_URI;
		}

		return uri;
	}

	public static void setNotificationSound(Context context, Uri uri) {
		// A null uri is saved as "" rather than removed, so later reads return null instead of
		// falling back to the system default.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("general_settings:notification_sound", uri != null ? uri.toString() : "").apply();
	}

	public static boolean isVibrateEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("general_settings:vibrate_notifications", true);
	}

	public static void setVibrateEnabled(Context context, boolean vibrate) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("general_settings:vibrate_notifications", vibrate).apply();
	}

	public static boolean isEventsMuted(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("general_settings:mute_events", false);
	}

	public static void setEventsMuted(Context context, boolean muted) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("general_settings:mute_events", muted).apply();
	}

	/**
	 * Falls back to BATTERY_CHARGING when nothing is stored; valueOf throws
	 * IllegalArgumentException if the stored text names no ConsentMode constant, so the text that
	 * setFollowAnswerMode writes must read back as a constant name.
	 */
	public static ConsentMode getFollowAnswerMode(Context context) {
		return ConsentMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("general_settings:follow_answer_mode", ConsentMode.BATTERY_CHARGING.toString()));
	}

	public static void setFollowAnswerMode(Context context, ConsentMode mode) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("general_settings:follow_answer_mode", mode.toString()).apply();
	}

	/**
	 * Returns a copy because SharedPreferences forbids modifying the set that getStringSet
	 * returns; callers may edit the copy freely.
	 */
	public static Set<String> getFollowers(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return new HashSet<String>(preferences.getStringSet("follow_settings:followers", new HashSet<String>()));
	}

	/**
	 * Replaces the whole stored set with the given users' ids as decimal strings; an empty list
	 * stores an empty set, and duplicate ids collapse into one entry.
	 */
	public static void setFollowers(Context context, List<User> followers) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> followerIds = new HashSet<String>();

		for (User follower : followers) {
			followerIds.add(follower.getId().toString());
		}

		preferences.edit().putStringSet("follow_settings:followers", followerIds).apply();
	}

	/**
	 * Read-modify-write on a copy; adding an id that is already present leaves the set unchanged.
	 */
	public static void addFollower(Context context, User follower) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> followers = getFollowers(context);
		followers.add(follower.getId().toString());
		preferences.edit().putStringSet("follow_settings:followers", followers).apply();
	}

	/**
	 * Removing an id that is not present writes the set back unchanged.
	 */
	public static void removeFollower(Context context, User follower) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> followers = getFollowers(context);
		followers.remove(follower.getId().toString());
		preferences.edit().putStringSet("follow_settings:followers", followers).apply();
	}

	/**
	 * Uses the same copying as getFollowers, here for followed users and in the next method for
	 * followed vehicles.
	 */
	private static Set<String> getFollowedUsers(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return new HashSet<String>(preferences.getStringSet("follow_settings:followed_users", new HashSet<String>()));
	}

	private static Set<String> getFollowedVehicles(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return new HashSet<String>(preferences.getStringSet("follow_settings:followed_vehicles", new HashSet<String>()));
	}

	/**
	 * Matches by the id's toString, the same form the add methods store, so 42L matches the stored
	 * "42"; a null id throws NullPointerException.
	 */
	public static boolean isFollowingUser(Context context, Long userId) {
		return getFollowedUsers(context).contains(userId.toString());
	}

	public static boolean isFollowingVehicle(Context context, Long vehicleId) {
		return getFollowedVehicles(context).contains(vehicleId.toString());
	}

	public static void addFollowedUser(Context context, User user) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> followedUsers = getFollowedUsers(context);
		followedUsers.add(user.getId().toString());
		preferences.edit().putStringSet("follow_settings:followed_users", followedUsers).apply();
	}

	public static void addFollowedVehicle(Context context, Vehicle vehicle) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> followedVehicles = getFollowedVehicles(context);
		followedVehicles.add(vehicle.getId().toString());
		preferences.edit().putStringSet("follow_settings:followed_vehicles", followedVehicles).apply();
	}

	public static void removeFollowedUser(Context context, User user) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> followedUsers = getFollowedUsers(context);
		followedUsers.remove(user.getId().toString());
		preferences.edit().putStringSet("follow_settings:followed_users", followedUsers).apply();
	}

	public static void removeFollowedVehicle(Context context, Vehicle vehicle) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> followedVehicles = getFollowedVehicles(context);
		followedVehicles.remove(vehicle.getId().toString());
		preferences.edit().putStringSet("follow_settings:followed_vehicles", followedVehicles).apply();
	}

	/**
	 * Defaults to true; MapHelper.adjustMapType reads this flag to decide whether to switch map
	 * types with zoom.
	 */
	public static boolean isSatelliteView(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("general_settings:satellite_view", true);
	}

	public static void setSatelliteView(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("general_settings:satellite_view", value).apply();
	}

	/**
	 * The key holds both ids, so each member-place pair has its own switch; for place 7 and member
	 * 3 the key is "place_settings:arrive_notification7:3". A pair that was never set reads as
	 * enabled.
	 */
	public static boolean isArriveNotificationEnabled(Context c, Member member, Place place) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(String.format("place_settings:arrive_notification%s:%s", place.getId(), member.getId()), true);
	}

	public static void setArriveNotificationEnabled(Context c, Member member, Place place, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(String.format("place_settings:arrive_notification%s:%s", place.getId(), member.getId()), enabled).apply();
	}

	/**
	 * Uses the same scheme as the arrive key, with its own prefix; a pair that was never set reads
	 * as enabled.
	 */
	public static boolean isLeaveNotificationEnabled(Context c, Member member, Place place) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(String.format("place_settings:leave_notification%s:%s", place.getId(), member.getId()), true);
	}

	public static void setLeaveNotificationEnabled(Context c, Member member, Place place, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(String.format("place_settings:leave_notification%s:%s", place.getId(), member.getId()), enabled).apply();
	}

	/**
	 * Reads false until markShowcaseDisplayed stores true for that id; nothing here clears the
	 * flag again.
	 */
	public static boolean isShowcaseDisplayed(Context context, String showcaseId) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(String.format("showcase_displayed:%s", showcaseId), false);
	}

	public static void markShowcaseDisplayed(Context context, String showcaseId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(String.format("showcase_displayed:%s", showcaseId), true).apply();
	}

}
