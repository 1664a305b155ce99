/*
 * Runs the help alert screen. On start it resolves which circles to alert: the one named by the
 * CIRCLE_ID extra, or every circle when the extra is absent. It then counts down with a vibration
 * on each tick before sending. Sending reverse-geocodes the current position, sends SMS to the
 * target circles, then passes the returned user-to-token map, the address and the position to the
 * circle service's sendHelp. The screen moves between waiting, sending, sent and error states by
 * toggling the visibility of bound sections, and the shared countdown timer is cancelled by
 * finish, onDestroy and the alert-now button.
 */
package com.telleza.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Avatar;
import com.telleza.api.model.Circle;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Position;
import com.telleza.api.model.User;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.LocationHelper;
import com.telleza.app.util.MapHelper;
import com.telleza.app.util.ApiErrorMessages;
import com.telleza.app.util.AppPreferences;
import com.telleza.app.util.SmsUtils;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.dialog.ActionDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;


public class HelpAlertActivity extends SubscriptionActivity {

	private static final String LOG_TAG = HelpAlertActivity.class.getSimpleName();

	@BindView(R.id.root) View rootView;

	// Waiting state
	@BindView(R.id.alert_info) TextView alertInfoView;
	@BindView(R.id.waiting_alert) View waitingAlertView;
	@BindView(R.id.alert_timer) TextView alertTimerView;
	@BindView(R.id.location_mode_note) TextView locationModeNoteView;

	// Sending state
	@BindView(R.id.sending_alert) View sendingAlertView;

	// Alert sent / last know location state
	@BindView(R.id.alert_sent) View alertSentView;
	@BindView(R.id.last_known_location) TextView lastKnownLocationView;
	@BindView(R.id.last_known_location_address) TextView lastKnownLocationAddressView;

	// Error sending state
	@BindView(R.id.error_sending) View errorSendingView;
	@BindView(R.id.error_message) TextView errorMessageView;

	@BindView(R.id.cancel) Button cancelButton;

	@BindView(R.id.call_emergency) Button callEmergencyButton;

	private Circle targetCircle;
	/**
	 * Holds this activity so the anonymous callbacks below can pass it as a Context, since a plain
	 * this inside them would mean the callback object.
	 */
	private HelpAlertActivity alertActivity;
	private Vibrator vibrator;
	private CountDownTimer alertCountdown;
	/**
	 * Number shown on the next tick; onTick displays it and then decrements it.
	 */
	private int countdownValue;
	/**
	 * Request code for the call permission, distinct from the 0 used for the SMS request, so
	 * onRequestPermissionsResult retries only the call.
	 */
	private static int PERMISSION_REQUEST_CALL_PHONE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_alert);
		ButterKnife.bind(this);

		alertActivity = this;

		// setUpAlert may call finish() and skip the countdown when the circle id is unknown; the
		// SMS permission is still requested afterwards.
		setUpAlert();
		requestSmsPermission();

		UiUtils.hideKeyboard(this);
		UiUtils.setStatusBarColor(this, R.color.help_alert);
		setTitle(getString(R.string.activity_title_notifications));
	}

	/**
	 * Validate permission to Send SMS
	 */
	private void requestSmsPermission() {
		// Asks only when the permission is denied; request code 0 is not handled in
		// onRequestPermissionsResult, so nothing here reacts to the answer.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 0);
		}
	}

	private void setUpAlert() {
		// A false result means finish() has already been called, so no text, vibrator or timer is
		// set up.
		if (loadTargetCircle()) {
			showCallForHelpText();
			updateCallButtonText();
			initVibrator();
			startCountdown();
		}
	}

	private void showCallForHelpText() {
		// A null circle means every circle is alerted, so the all-circles text is shown; with a
		// single target the text is left untouched.
		if (targetCircle == null) {
			alertInfoView.setText(getString(R.string.activity_help_alert_call_for_help_all_circles));
		}
	}

	private void updateCallButtonText() {
		String emergencyNumber = AppPreferences.getEmergencyNumber(this);
		String last4Digits = emergencyNumber;
		// Numbers longer than three characters are cut to their last four, e.g. 0123456789 becomes
		// 6789; shorter ones, including an empty string, are shown whole.
		if (emergencyNumber.length() > 3) {
			last4Digits = emergencyNumber.substring(emergencyNumber.length() - 4, emergencyNumber.length());
		}
		callEmergencyButton.setText(getString(R.string.activity_help_alert_call_emergency, last4Digits));
	}

	private boolean loadTargetCircle() {
		boolean success = true;
		// -1 is the no-extra marker and means alert every circle; in that case targetCircle stays
		// null and the method returns true.
		long circleId = getIntent().getLongExtra("CIRCLE_ID", -1);
		if (circleId != -1) {
			targetCircle = application.getCircle(circleId);
			// An id the application does not know ends the screen instead of falling back to all
			// circles.
			if (targetCircle == null) {
				finish();
				success = false;
			}
		}
		return success;
	}

	private void initVibrator() {
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	private void startCountdown() {
		// The first tick fires as soon as the timer starts and shows 10; each later tick, one
		// second apart, shows one less, and onFinish sends the alert when the 11 s run out.
		final long intervalMills = 1000;
		countdownValue = 10;
		alertCountdown = new CountDownTimer(11000, intervalMills) {
			public void onTick(long millisUntilFinished) {
				alertTimerView.setText(String.valueOf(countdownValue));
				// A short 200 ms pulse each second signals that an alert is pending.
				vibrator.vibrate(200);
				countdownValue--;
			}

			public void onFinish() {
				sendHelpAlert();
			}
		};

		alertCountdown.start();
	}

	@Override
	public void finish() {
		// The countdown is not created when the requested circle is unknown
		if (alertCountdown != null) {
			alertCountdown.cancel();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// A screen rotation starts a new countdown in the new activity; this one's must not send
		// a second alert.
		if (alertCountdown != null) {
			alertCountdown.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancelling first stops onFinish from sending a second alert after this manual one.
	 */
	@OnClick(R.id.alert_now) void onAlertNowClick() {
		alertCountdown.cancel();
		sendHelpAlert();
	}

	/**
	 * Returns to the sending state and repeats the whole address, SMS and API sequence.
	 */
	@OnClick(R.id.try_again) void onTryAgainClick() {
		resetAlertViews();
		sendHelpAlert();
	}

	@OnClick(R.id.cancel) void onCancelClick() {
		finish();
	}

	@OnClick(R.id.call_emergency) void onCallEmergencyClick() {
		// Without CALL_PHONE, the permission is requested instead; the result handler calls this
		// method again once it is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			final String emergencyNumber = AppPreferences.getEmergencyNumber(this);
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + emergencyNumber)));
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked because the call request asks for a single permission;
		// a denial or an empty result leaves the screen as it is.
		if (requestCode == PERMISSION_REQUEST_CALL_PHONE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onCallEmergencyClick() ;
		}
	}

	private void sendHelpAlert() {
		// Switches to the sending state before the asynchronous work starts, hiding the countdown
		// section and the buttons.
		resetAlertViews();
		final Position position = LocationHelper.getCurrentPosition(this);
		MapHelper.reverseGeocode(this, position,
				new MapHelper.AddressCallback() {
					public void onAddressSelected(final Address address) {
						// A failed reverse geocode stops the send here, and neither the SMS nor
						// the API call is made.
						if (address == null) {
							// Filed to get address
							String errorMessage = getString(R.string.activity_help_alert_message_error_getting_address);
							showError(errorMessage);
						} else {
							// Address found, sending help alert
							final List<Circle> targetCircles = new ArrayList<>();
							// Same rule as loadTargetCircle: the single requested circle,
							// otherwise every circle the application holds.
							if (targetCircle != null) {
								targetCircles.add(targetCircle);
							} else {
								targetCircles.addAll(application.getCircles());
							}
							// The SMS goes out first, and its result, a map from user id to token,
							// is forwarded to sendHelp, so the API call happens only after the SMS
							// step succeeds.
							SmsUtils.sendHelpAlertSms(HelpAlertActivity.this, targetCircles)
								.done(new DoneCallback<Map<String, String>>() {
									public void onDone(final Map<String, String> userIdToToken) {

										// The address is sent in two forms, a single line and a
										// formatted version, together with the raw position and
										// the token map.
										apiClient.getCircleService().sendHelp(
												targetCircles,
												MapHelper.getAddressLine(alertActivity, address),
												MapHelper.formatAddress(alertActivity, address),
												position,
												userIdToToken)
												.done(new DoneCallback<Void>() {
													public void onDone(Void success) {
														showAlertSent();
														// Allow circle members to see location after sending help alert.
														for (Circle circle : targetCircles) {
															// Updates only the local member object for the
															// current user in each circle; circles without such
															// a member are skipped.
															Member member = application.getCurrentUserMember(circle);
															if (member != null) {
																member.setLocationMode(LocationMode.anytime);
															}
														}
													}
												})
												.fail(new FailCallback<APIException>() {
													public void onFail(APIException exception) {
														Log.e(LOG_TAG, "Error sending alert", exception);
														showSendError(exception);
													}
												});

									}
								})
								.fail(new FailCallback<APIException>() {
									// An SMS failure shows the same error view as an API failure,
									// with the message derived from the exception.
									public void onFail(APIException exception) {
										Log.e(LOG_TAG, "Error sending help alert", exception);
										showSendError(exception);
									}
								});

						}
					}
				});
	}

	private void resetAlertViews() {
		errorSendingView.setVisibility(View.GONE);
		waitingAlertView.setVisibility(View.GONE);
		locationModeNoteView.setVisibility(View.GONE);
		callEmergencyButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		sendingAlertView.setVisibility(View.VISIBLE);
		UiUtils.showProgress(alertActivity);
	}

	private void showSendError(APIException exception) {
		// Turns the exception into display text, passing the generic send-error string to
		// ApiErrorMessages alongside it.
		String errorMessage = ApiErrorMessages.getErrorMessage(this, exception,
				getString(R.string.activity_help_alert_message_error_sending_help_alert));
		showError(errorMessage);
	}

	private void showError(String errorMessage) {
		// A one-second vibration marks the end of sending, both here and in showAlertSent.
		vibrator.vibrate(1000);
		sendingAlertView.setVisibility(View.GONE);
		callEmergencyButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		errorMessageView.setText(errorMessage);
		errorSendingView.setVisibility(View.VISIBLE);
	}

	private void showAlertSent() {
		vibrator.vibrate(1000);
		sendingAlertView.setVisibility(View.GONE);
		callEmergencyButton.setVisibility(View.VISIBLE);
		// After a successful send the cancel button is relabelled to close, but it still calls
		// finish() through onCancelClick.
		cancelButton.setText(getString(R.string.close));
		cancelButton.setVisibility(View.VISIBLE);
		alertSentView.setVisibility(View.VISIBLE);
		// When location services are off, the alert has already been sent, and the dialog only
		// offers to open the system location settings.
		if (!LocationHelper.isLocationEnabled(this)) {
			ActionDialog locationServicesDialog = new ActionDialog(this,
					getString(R.string.dialog_location_services_is_off),
					getString(R.string.activity_help_alert_dialog_enable_location_services_message));
			locationServicesDialog.setPositiveButton(getString(R.string.dialog_activate),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent gpsOptionsIntent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(gpsOptionsIntent);
						}
					});
			locationServicesDialog.setNegativeButton(getString(R.string.dialog_not_now),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel
						}
					});
			locationServicesDialog.show();
		}

		// The position is read again rather than reused from sendHelpAlert; when it is null, the
		// last-known address and the map marker are skipped.
		final Position position = LocationHelper.getCurrentPosition(this);
		if (position != null) {

			// Show address of last known location
			MapHelper.reverseGeocode(this, position, new MapHelper.AddressCallback() {
				public void onAddressSelected(Address address) {
					lastKnownLocationView.setVisibility(View.VISIBLE);
					lastKnownLocationAddressView.setText(MapHelper.getAddressLine(alertActivity, address));
					lastKnownLocationAddressView.setVisibility(View.VISIBLE);
				}
			});

			// Show map with avatar marker
			((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
				public void onMapReady(GoogleMap map) {
					MapHelper.hideMapControls(map);
					MapHelper.moveToCurrentLocation(alertActivity, map);

					User user = application.getCurrentUser();
					// getDimension returns pixels, used for both the layout params and the avatar
					// size.
					int sizePx = (int) getResources().getDimension(R.dimen.avatar_micro);
					ImageView locationImageView = new ImageView(alertActivity);
					locationImageView.setLayoutParams(new ViewGroup.LayoutParams(
							sizePx,
							sizePx));
					// Two pixels of padding inside a marker view that is sized sizePx by sizePx.
					locationImageView.setPadding(2, 2, 2, 2);
					locationImageView.setMaxWidth(sizePx);
					locationImageView.setMaxHeight(sizePx);
					Avatar avatar = application.getUserAvatar(user);
					locationImageView.setImageBitmap(AvatarLoader.loadAvatar(alertActivity, user, avatar, sizePx, sizePx).getImage());
					// IconGenerator renders the avatar view into a bitmap, which becomes the
					// marker icon placed at the current latitude and longitude.
					IconGenerator iconFactory = new IconGenerator(alertActivity);
					iconFactory.setContentView(locationImageView);
					Bitmap avatarIcon = iconFactory.makeIcon();
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(avatarIcon));
					markerOptions.position(new LatLng(position.getLatitude(), position.getLongitude()));
					map.addMarker(markerOptions);
				}
			});
		}
	}

}
