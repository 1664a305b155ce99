/*
 * Static helpers for Android UI: backgrounds and status-bar colour across API levels, the soft
 * keyboard, toolbar set-up, progress indicators, toasts, snackbars and notifications. The only
 * shared state is the static progressDialogs map, which ties each caller-chosen id to a shown
 * dialog, so showProgressDialog and dismissProgressDialog are paired by id. The notification
 * overloads narrow down to buildNotification, which reads the sound and vibration choices from
 * AppPreferences.
 */
package com.telleza.app.util;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Circle;
import com.telleza.api.model.User;
import com.telleza.api.client.RequestQueueHolder;
import com.rey.material.widget.ProgressView;

import java.util.HashMap;
import java.util.Map;

import static butterknife.ButterKnife.findById;

public class UiUtils {

	/**
	 * An entry lives from showProgressDialog until dismissProgressDialog is called with the same
	 * id.
	 */
	private static final Map<String, AlertDialog> progressDialogs = new HashMap<>();

	public static void setBackgroundResource(View view, int resId) {
		setBackgroundCompat(view, ContextCompat.getDrawable(view.getContext(), resId));
	}

	/**
	 * API 16 and above use setBackground; older versions use setBackgroundDrawable.
	 */
	public static void setBackgroundCompat(View view, Drawable background) {
		if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	/**
	 * Does nothing below Lollipop.
	 */
	public static void setStatusBarColor(Activity activity, int colorResId) {
		if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// The window has to draw the system bar backgrounds, and translucent status has to be
			// off, for setStatusBarColor to take effect.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(activity, colorResId));
		}
	}

	public static void showKeyboard(Activity activity, View view) {
		// The keyboard is requested only if the view actually took focus.
		if (view.requestFocus()) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideKeyboard(Fragment fragment) {
		hideKeyboard(fragment.getActivity());
	}

	/**
	 * A null activity, e.g. from a detached fragment, is a no-op. Nothing happens either when no
	 * view has focus, because the window token comes from the focused view.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (activity.getCurrentFocus() != null) {
				inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	/**
	 * The navigation button finishes the activity.
	 */
	public static void setupToolbarBack(final AppCompatActivity activity) {
		setupToolbar(activity, new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * Does nothing if the layout has no R.id.toolbar. The support action bar is set only for an
	 * AppCompatActivity, but any activity gets the icon, resolved from the theme's
	 * homeAsUpIndicator, and the click listener.
	 */
	public static void setupToolbar(Activity activity, OnClickListener openMenu) {
		Toolbar toolbar = findById(activity, R.id.toolbar);
		if (toolbar != null) {
			if (activity instanceof AppCompatActivity) {
				((AppCompatActivity) activity).setSupportActionBar(toolbar);
			}
			toolbar.setNavigationIcon(AppUtils.resolveAttributeResourceId(activity, R.attr.homeAsUpIndicator));
			toolbar.setNavigationOnClickListener(openMenu);
		}
	}

	public static void setSwipeRefreshColors(SwipeRefreshLayout swipeRefreshLayout) {
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_first_color, R.color.swipe_refresh_second_color, R.color.swipe_refresh_third_color);
	}

	/**
	 * This and the following show and hide helpers start or stop the ProgressView with id
	 * progress_view and skip silently when there is none.
	 */
	public static void showProgress(Activity activity) {
		ProgressView progressView = findById(activity, R.id.progress_view);
		if (progressView != null) {
			progressView.start();
		}
	}

	public static void showProgress(View view) {
		ProgressView progressView = findById(view, R.id.progress_view);
		if (progressView != null) {
			progressView.start();
		}
	}

	public static void hideProgress(Activity activity) {
		ProgressView progressView = findById(activity, R.id.progress_view);
		if (progressView != null) {
			progressView.stop();
		}
	}

	public static void hideProgress(View view) {
		ProgressView progressView = findById(view, R.id.progress_view);
		if (progressView != null) {
			progressView.stop();
		}
	}

	public static void showProgressDialog(String id, Context context, int titleResId) {
		showProgressDialog(id, context, titleResId, null);
	}

	/**
	 * If a dialog is already stored under the id, the call does nothing, so the first dialog and
	 * its title stay. The dialog can't be cancelled by back or an outside tap. A non-null
	 * requestId adds a Cancel button that dismisses the dialog and cancels that request in
	 * RequestQueueHolder.
	 */
	public static void showProgressDialog(String id, Context context, int titleResId, final String requestId) {
		if (!progressDialogs.containsKey(id)) {
			View progressView = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
			TextView title = findById(progressView, R.id.title);
			title.setText(context.getString(titleResId));

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(progressView);

			builder.setCancelable(false);
			if (requestId != null) {
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RequestQueueHolder.getInstance().cancel(requestId);
					}
				});
			}

			final AlertDialog dialog = builder.create();
			dialog.show();

			// Stored so that dismissProgressDialog can find the dialog by its id.
			progressDialogs.put(id, dialog);
		}
	}

	/**
	 * An unknown id is ignored.
	 */
	public static void dismissProgressDialog(String id) {
		if (progressDialogs.containsKey(id)) {
			progressDialogs.get(id).dismiss();
			progressDialogs.remove(id);
		}
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Falls back to defaultMessage when ApiErrorMessages has no text for the error.
	 */
	public static void showError(Context context, APIException error, String defaultMessage) {
		String errorMsg = ApiErrorMessages.getErrorMessage(context, error);
		if (errorMsg == null) {
			errorMsg = defaultMessage;
		}
		showToast(context, errorMsg);
	}

	public static void showSnackbar(View view, String message, String actionText, OnClickListener action) {
		// The snackbar is indefinite and is dismissed after 5000 ms by the handler below. The
		// action and its accent colour are set only when both actionText and action are given.
		final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
		if (actionText != null && action != null) {
			snackbar.setAction(actionText, action);
			snackbar.setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.accent));
		}
		// new Handler() binds to the calling thread's looper, so this must run on a looper thread
		// such as the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				snackbar.dismiss();
			}
		}, 5000);
		snackbar.show();
	}

	public static void showSnackbar(View view, String message) {
		showSnackbar(view, message, null, null);
	}

	/**
	 * Same fallback as the toast version, shown in a snackbar instead.
	 */
	public static void showError(View view, APIException error, String defaultMessage) {
		String errorMsg = ApiErrorMessages.getErrorMessage(view.getContext(), error);
		if (errorMsg == null) {
			errorMsg = defaultMessage;
		}
		showSnackbar(view, errorMsg);
	}

	/**
	 * The overloads go from activity class to Intent to silent flag to separate vibrate and sound
	 * flags. silent = true turns off both.
	 */
	public static void showNotification(Context context, int notificationId, Bitmap notificationIconBitmap, String title, String message, Class<? extends Activity> clazz) {
		showNotification(context, notificationId, notificationIconBitmap, title, message, new Intent(context, clazz));
	}

	public static void showNotification(Context context, int notificationId, Bitmap notificationIconBitmap, String title, String message, Intent intent) {
		showNotification(context, notificationId, notificationIconBitmap, title, message, intent, false);
	}

	public static void showNotification(Context context, int notificationId, Bitmap notificationIconBitmap, String title, String message, Intent intent, boolean silent) {
		showNotification(context, notificationId, notificationIconBitmap, title, message, intent, !silent, !silent);
	}

	public static void showNotification(Context context, int notificationId, Bitmap notificationIconBitmap, String title, String message, Intent intent, boolean vibrate, boolean sound) {
		NotificationCompat.Builder builder = buildNotification(context, notificationId, notificationIconBitmap, title, message, intent, vibrate, sound, false);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
	}

	public static NotificationCompat.Builder buildNotification(Context context, int notificationId, Bitmap notificationIconBitmap, String title, String message, Intent intent, boolean silent) {
		return buildNotification(context, notificationId, notificationIconBitmap, title, message, intent, !silent, !silent, false);
	}

	/**
	 * Only builds the notification; callers post it. Both showNotification paths pass ongoing =
	 * false.
	 */
	public static NotificationCompat.Builder buildNotification(Context context, int notificationId, Bitmap notificationIconBitmap, String title, String message, Intent intent, boolean vibrate, boolean sound, boolean ongoing) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		if (notificationIconBitmap != null) {
			builder.setLargeIcon(AvatarLoader.createLargeIcon(notificationIconBitmap));
		}
		builder.setSmallIcon(R.drawable.logo_notification);
		builder.setColor(ContextCompat.getColor(context, R.color.primary));
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		builder.setAutoCancel(true);
		builder.setOngoing(ongoing);
		if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
			builder.setPriority(Notification.PRIORITY_HIGH);
		}
		if (sound) {
			Uri notificationSound = AppPreferences.getNotificationSound(context);
			builder.setSound(notificationSound);
		}
		if (vibrate) {
			// With vibration disabled in preferences, the pattern {0} gives a zero delay and no
			// vibrating period.
			if (AppPreferences.isVibrateEnabled(context)) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			} else {
				builder.setVibrate(new long[]{0});
			}
		}
		if (intent != null) {
			// The back stack comes from the target's declared parent activities. notificationId is
			// used as the request code so that notifications with different ids keep their own
			// PendingIntent under FLAG_UPDATE_CURRENT.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntentWithParentStack(intent);
			builder.setContentIntent(stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder;
	}

	public static void cancelNotification(Context context, int notificationId) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	}

	/**
	 * Posts only when either location permission is denied. The fixed id -3 makes repeated calls
	 * replace the same notification. Both a tap and the action open this app's system details
	 * settings, and mute is passed through as silent.
	 */
	public static void showLocationSettingsNotification(Context context, boolean mute) {
		// Check location permission
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setData(Uri.parse("package:" + context.getPackageName()));
			// Build notification
			NotificationCompat.Builder builder = buildNotification(context, -3, null, context.getString(R.string.notification_we_cant_locate_you), context.getString(R.string.notification_we_cant_locate_you_message), i, mute);
			// The action's PendingIntent uses request code 0 and no flags.
			builder.addAction(R.drawable.settings, context.getString(R.string.notification_we_cant_locate_you_action_update_now), PendingIntent.getActivity(context, 0, i, 0));
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(-3, builder.build());
		}
	}

	/**
	 * Id times baseId plus 1111, cast to int, e.g. id 4 and baseId 10 give 4 × 10 + 1111 = 1151.
	 * getUserNotificationId below uses the same formula with the user id.
	 */
	public static int getCircleNotificationId(Circle circle, int baseId) {
		return (int) (circle.getId() * baseId + 1111);
	}

	public static int getUserNotificationId(User user, int baseId) {
		return (int) (user.getId() * baseId + 1111);
	}

	/*
		RECYCLER VIEW UTILS
	 */
	public static View findFirstVisibleChild(RecyclerView recyclerView) {
		// Only a LinearLayoutManager (or a subclass) is supported; any other layout manager
		// returns null.
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			return layoutManager.findViewByPosition(((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition());
		} else {
			return null;
		}
	}

}
