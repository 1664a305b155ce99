/*
 * Reads verification codes out of incoming SMS broadcasts and sends app text messages (phone
 * verification, circle invitations and help alerts) through the device's SmsManager. Each sending
 * entry point gets a message template from the server via ApiServices, builds a list of recipient
 * numbers and passes it to sendSmsToNumbers. That method registers a one-off broadcast receiver,
 * sends multipart messages and resolves an ApiPromise with a phone-to-status map once every part
 * has reported. Invitation and help-alert sends resolve on every failure path with whatever
 * statuses were gathered, while phone verification rejects with an APIException carrying a message
 * key.
 */
package com.telleza.app.util;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.telleza.api.exception.APIException;
import com.telleza.api.model.Circle;
import com.telleza.api.model.GuestInformation;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.api.service.UserService;
import com.telleza.api.task.ApiPromise;
import com.telleza.app.TellezaApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

public class SmsUtils {

	private static final String TAG = SmsUtils.class.getSimpleName();

	/**
	 * Joins the text of all PDUs, because a long SMS arrives split across several. Returns null
	 * without extras, without "pdus", or when the text lacks "Telleza", so unrelated messages are
	 * ignored.
	 */
	private static String extractSmsBody(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Object[] pdusObj = (Object[]) bundle.get("pdus");
			if (pdusObj != null) {
				StringBuilder body = new StringBuilder();
				for (Object pdu : pdusObj) {
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdu);
					body.append(currentMessage.getDisplayMessageBody());
				}
				if (body.toString().contains("Telleza")) {
					return body.toString();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first run of six digits in a body that passed extractSmsBody's filter, or null.
	 * A longer run such as 1234567 yields 123456, because find() takes the first match and \d{6}
	 * stops after six digits.
	 */
	public static String extractVerificationCode(Intent intent) {
		String body = extractSmsBody(intent);
		if (body != null) {
			Pattern pattern = Pattern.compile("\\d{6}");
			Matcher matcher = pattern.matcher(body);
			if (matcher.find()) {
				return matcher.group();
			}
		}
		return null;
	}

	/**
	 * Validates the number on the server, fetches the localized template, fills it with a
	 * six-digit code generated on the device and texts it. The promise resolves with that code as
	 * a string, so comparing it with the user's input is left to the caller.
	 */
	public static ApiPromise<String> requestPhoneVerification(final Context context, final String phone) {
		final ApiPromise<String> promise = new ApiPromise<>();
		final UserService userService = ApiServices.getInstance(context).getUserService();
		userService.isPhoneValid(phone).done(new DoneCallback<Boolean>() {
			@Override
			public void onDone(Boolean isValid) {
				// An invalid number rejects with the key sms.invalidNumber before anything is
				// sent.
				if (!isValid) {
					APIException error = new APIException();
					error.setKey("sms.invalidNumber");
					promise.rejectWithError(error);
				} else {
					userService.sendSms("phone_verification_request_app", Locale.getDefault().getLanguage()).done(new DoneCallback<String>() {
						@Override
						public void onDone(String message) {
							// String.format puts the code into the template's first format
							// placeholder.
							final Long verificationCode = AppUtils.randomSixDigitCode();
							sendSmsToNumber(context, String.format(message, verificationCode), phone).done(new DoneCallback<String>() {
								@Override
								public void onDone(String result) {
									// "sent" resolves with the code. Any other status, including
									// null when the result map has no entry for the phone, rejects
									// with sms.invalidNumber or sms.send.error.
									if ("sent".equals(result)) {
										promise.resolve(verificationCode.toString());
									} else if ("invalid_number".equals(result)) {
										APIException error = new APIException();
										error.setKey("sms.invalidNumber");
										promise.rejectWithError(error);
									} else {
										APIException error = new APIException();
										error.setKey("sms.send.error");
										promise.rejectWithError(error);
									}
								}
							}).fail(new FailCallback<APIException>() {
								@Override
								public void onFail(APIException error) {
									promise.rejectWithError(error);
								}
							});
						}
					}).fail(new FailCallback<APIException>() {
						@Override
						public void onFail(APIException error) {
							promise.rejectWithError(error);
						}
					});
				}
			}
		}).fail(new FailCallback<APIException>() {
			@Override
			public void onFail(APIException error) {
				promise.rejectWithError(error);
			}
		});
		return promise;
	}

	/**
	 * Sends each invitation's server-provided message to its guests of type "phone". The promise
	 * only ever resolves, mapping each phone to "sent", "error" or "invalid_number". An empty list
	 * or a denied SEND_SMS permission resolves at once with an empty map.
	 */
	public static ApiPromise<Map<String, String>> sendInvitationSms(final Context context, final List<Invitation> invitations) {
		final ApiPromise<Map<String, String>> promise = new ApiPromise<>();
		final Map<String, String> smsSent = new HashMap<>();
		// Only an explicit PERMISSION_DENIED skips sending, since the test is != rather than ==
		// PERMISSION_GRANTED.
		if (!invitations.isEmpty() && ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_DENIED) {
			final UserService userService = ApiServices.getInstance(context).getUserService();
			ApiServices.getInstance(context).getCircleService().sendSmsInvitations(invitations).done(new DoneCallback<Map<String, String>>() {
				@Override
				public void onDone(final Map<String, String> messages) {
					// phones gathers every number from all invitations, duplicates kept, for a
					// single validation call. invitationPhones keeps each invitation's own numbers
					// so they can be regrouped afterwards.
					final List<String> phones = new ArrayList<>();
					final Map<Invitation, List<String>> invitationPhones = new HashMap<>();
					for (Invitation invitation : invitations) {
						invitationPhones.put(invitation, new ArrayList<String>());
						for (GuestInformation guest : invitation.getGuestsInformation()) {
							if ("phone".equals(guest.getType())) {
								phones.add(guest.getValue());
								invitationPhones.get(invitation).add(guest.getValue());
							}
						}
					}
					userService.validatePhones(phones).done(new DoneCallback<Map<String, Boolean>>() {
						@Override
						public void onDone(Map<String, Boolean> validations) {
							// Group all validated phones by invitation
							final List<ApiPromise<Map<String, String>>> requests = new ArrayList<>();
							for (Invitation invitation : invitations) {
								final List<String> validPhones = new ArrayList<>();
								for (String phone : invitationPhones.get(invitation)) {
									// A phone missing from the validation map counts as valid.
									// Only an explicit false marks it invalid_number and drops it.
									if (!validations.containsKey(phone) || validations.get(phone)) {
										validPhones.add(phone);
									} else {
										// SMS not sent
										smsSent.put(phone, "invalid_number");
									}
								}
								// An invitation with no valid phones, or with no message under its
								// id, sends nothing.
								if (!validPhones.isEmpty() && messages.containsKey(invitation.getId())) {
									String message = messages.get(invitation.getId());
									requests.add(sendSmsToNumbers(context, message, validPhones));
								}
							}
							// Wait for all requests to finish
							if (requests.isEmpty()) {
								promise.resolve(smsSent);
							} else {
								// Results are merged in the order the requests were added, so a
								// phone that appears in two invitations keeps the status from the
								// later one.
								new DefaultDeferredManager().when(requests.toArray(new ApiPromise[requests.size()])).done(new DoneCallback<MultipleResults>() {
									@Override
									public void onDone(MultipleResults promiseResults) {
										for (OneResult result : promiseResults) {
											smsSent.putAll((Map<String, String>) result.getResult());
										}
										promise.resolve(smsSent);
									}
								}).fail(new FailCallback<OneReject>() {
									// jdeferred rejects the combined promise at the first failed
									// request. Because results are merged only in onDone, smsSent
									// here holds just the invalid_number entries.
									@Override
									public void onFail(OneReject reason) {
										Log.w(TAG, "Error sending invitations SMS", (APIException) reason.getReject());
										promise.resolve(smsSent);
									}
								});
							}
						}
					}).fail(new FailCallback<APIException>() {
						@Override
						public void onFail(APIException error) {
							Log.w(TAG, "Error validating phone numbers", error);
							promise.resolve(smsSent);
						}
					});
				}
			}).fail(new FailCallback<APIException>() {
				@Override
				public void onFail(APIException error) {
					Log.w(TAG, "Error getting invitations messages", error);
					promise.resolve(smsSent);
				}
			});
		} else {
			promise.resolve(smsSent);
		}
		return promise;
	}

	/**
	 * Texts the help-alert template to every member of the given circles except the current user,
	 * skipping members without a phone. Resolves with phone to status; the map is empty when there
	 * are no numbers, permission is denied, or the fetch or send fails.
	 */
	public static ApiPromise<Map<String, String>> sendHelpAlertSms(final Context context, List<Circle> circles) {
		final ApiPromise<Map<String, String>> promise = new ApiPromise<>();
		final Map<String, String> smsSent = new HashMap<>();
		TellezaApplication app = AppUtils.getApp(context);
		List<User> circleUsers = new ArrayList<>();
		for (Circle circle : circles) {
			circleUsers.addAll(app.getCircleUsers(circle));
		}
		final User currentUser = app.getCurrentUser();
		final List<String> phones = new ArrayList<>();
		for (User circleUser : circleUsers) {
			// The current user is excluded by equals().
			if (!circleUser.equals(currentUser) && circleUser.getPhone() != null) {
				phones.add(circleUser.getPhone());
			}
		}
		if (!phones.isEmpty() && ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_DENIED) {
			ApiServices.getInstance(context).getUserService().sendSms("help_alert", Locale.getDefault().getLanguage()).done(new DoneCallback<String>() {
				@Override
				public void onDone(String message) {
					// The template receives the user's first name for both of its first two
					// placeholders.
					sendSmsToNumbers(context, String.format(message, currentUser.getFirstName(), currentUser.getFirstName()), phones).done(new DoneCallback<Map<String, String>>() {
						@Override
						public void onDone(Map<String, String> result) {
							smsSent.putAll(result);
							promise.resolve(result);
						}
					}).fail(new FailCallback<APIException>() {
						@Override
						public void onFail(APIException error) {
							Log.w(TAG, "Error sending help alert SMS", error);
							promise.resolve(smsSent);
						}
					});
				}
			}).fail(new FailCallback<APIException>() {
				@Override
				public void onFail(APIException error) {
					Log.w(TAG, "Error sending help alert SMS", error);
					promise.resolve(smsSent);
				}
			});
		} else {
			promise.resolve(smsSent);
		}
		return promise;
	}

	/**
	 * Wraps sendSmsToNumbers for a single phone and resolves with that phone's status.
	 */
	private static ApiPromise<String> sendSmsToNumber(final Context context, String message, final String phone) {
		final ApiPromise<String> promise = new ApiPromise<>();
		List<String> phones = new ArrayList<>();
		phones.add(phone);
		sendSmsToNumbers(context, message, phones).done(new DoneCallback<Map<String, String>>() {
			@Override
			public void onDone(Map<String, String> result) {
				promise.resolve(result.get(phone));
			}
		}).fail(new FailCallback<APIException>() {
			@Override
			public void onFail(APIException error) {
				promise.rejectWithError(error);
			}
		});
		return promise;
	}

	/**
	 * Sends the message to each phone as a multipart SMS and resolves with phone to "sent" or
	 * "error" once every part of every phone has reported or failed to send. It never rejects, and
	 * an empty list resolves at once with an empty map.
	 */
	private static ApiPromise<Map<String, String>> sendSmsToNumbers(final Context context, String message, final List<String> phones) {
		final ApiPromise<Map<String, String>> promise = new ApiPromise<>();
		final Map<String, String> results = new HashMap<>();
		if (phones.isEmpty()) {
			promise.resolve(results);
		} else {
			final SmsManager sms = SmsManager.getDefault();
			// The message is split once and the same parts are sent to every phone.
			final ArrayList<String> parts = sms.divideMessage(message);
			// The number of outcomes awaited is one per part per phone, e.g. 2 parts × 3 phones =
			// 6.
			final int resultCount = parts.size() * phones.size();
			// Only the size of counter matters; it counts outcomes received and is compared with
			// resultCount.
			final List<Boolean> counter = new ArrayList<>();
			// Broadcast receiver
			final String action = "SMS_SENT_" + AppUtils.randomFourDigitCode();
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent resultIntent) {
					if (action.equals(resultIntent.getAction())) {
						String phone = resultIntent.getStringExtra("phone");
						// Any code other than RESULT_OK counts as an error. With several parts per
						// phone, the status written last wins, e.g. part 1 OK and then part 2
						// failing leaves "error".
						switch (getResultCode()) {
							case Activity.RESULT_OK:
								results.put(phone, "sent");
								counter.add(true);
								break;
							default:
								results.put(phone, "error");
								counter.add(false);
								break;
						}
						// Once every expected outcome has arrived, the receiver unregisters itself
						// and resolves the promise.
						if (counter.size() >= resultCount) {
							try {
								receiverContext.unregisterReceiver(this);
							} catch (IllegalArgumentException e) {
								// Probably already unregistered
							}
							promise.resolve(results);
						}
					}
				}
			};
			// The receiver is registered before any send so that no sent broadcast is missed.
			context.registerReceiver(receiver, new IntentFilter(action));
			// Send SMS
			int requestCode = 0;
			for (String phone : phones) {
				Intent intent = new Intent(action);
				intent.putExtra("phone", phone);
				// A distinct request code per number keeps each PendingIntent's "phone" extra
				PendingIntent sentIntent = PendingIntent.getBroadcast(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				ArrayList<PendingIntent> sentIntents = new ArrayList<>();
				// All parts for one phone share one PendingIntent, so each part's broadcast
				// reports the same phone.
				for (int i = 0; i < parts.size(); i++) {
					sentIntents.add(sentIntent);
				}
				try {
					// Delivery reports are not requested; only the sending outcome is tracked.
					sms.sendMultipartTextMessage(phone, null, parts, sentIntents, null);
				} catch (Exception e) {
					Log.w(TAG, "Error sending SMS to number " + phone);
					// SMS not sent
					results.put(phone, "error");
					// Its parts count as done; the rest are awaited before the receiver goes.
					counter.addAll(Collections.nCopies(parts.size(), false));
					// If this failure completes the count, no broadcast is left to finish the
					// work, so unregistering and resolving happen here.
					if (counter.size() < resultCount) {
						continue;
					}
					try {
						context.unregisterReceiver(receiver);
					} catch (IllegalArgumentException e2) {
						// Probably already unregistered
					}
					promise.resolve(results);
				}
			}
		}
		return promise;
	}

}
