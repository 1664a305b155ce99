/*
 * Turns the error key carried by an APIException into a localized message for the user. A fixed
 * table, filled once when the class loads, maps each known key to a string resource, and a key
 * missing from the table falls back to a default that the caller supplies.
 */
package com.telleza.app.util;

import android.content.Context;

import com.telleza.R;
import com.telleza.api.exception.APIException;

import java.util.HashMap;
import java.util.Map;

public class ApiErrorMessages
{
	/**
	 * Filled only by the static block below; getErrorMessage only reads it.
	 */
	private static final Map<String, Integer> errorMessages = new HashMap<String, Integer>();



	static {
		errorMessages.put("internet.noConnection", R.string.message_no_internet_connection);
		errorMessages.put("internet.noAccess", R.string.message_no_internet_access);
		errorMessages.put("timeout.error", R.string.message_connection_timeout);
		errorMessages.put("authentication.error", R.string.message_authentication_error);
		errorMessages.put("user.auth.password.notMatch", R.string.message_password_does_not_match);
		errorMessages.put("user.email.alreadyExists", R.string.message_user_with_email_already_exists);
		errorMessages.put("user.phone.alreadyExists", R.string.message_user_with_phone_already_exists);
		errorMessages.put("user.phoneOrEmail.alreadyExists", R.string.message_user_with_email_or_phone_already_exists);
		errorMessages.put("user.phoneOrEmail.required", R.string.activity_user_profile_cannot_leave_phone_and_email_blank);
		errorMessages.put("circle.changeLocationMode.noPermission", R.string.activity_edit_circle_message_no_permission_to_change_the_circle_location_mode);
		errorMessages.put("circle.update.noPermission", R.string.activity_edit_circle_message_no_permission_to_update_the_circle_information);
	}


	
	/**
	 * Same lookup with a null default, so an unmapped key yields null rather than text.
	 */
	public static String getErrorMessage(Context context, APIException e) {
		return getErrorMessage(context, e, null);
	}
	
	/**
	 * Looks up e.getKey() in the table and resolves a hit through context.getString, while a miss
	 * returns defaultMessage unchanged; for example, "timeout.error" gives the connection-timeout
	 * text, but an unlisted key returns the default.
	 */
	public static String getErrorMessage(Context context, APIException e, String defaultMessage) {
		String message = defaultMessage;
		Integer messageRes = errorMessages.get(e.getKey());
		
		if (messageRes != null) {
			message = context.getString(messageRes);
		}
		
		return message;
	}
}
