/*
 * Shows the people and vehicles of the app's current circle as a refreshable list, and lets the
 * user act on a selected row. Pull-to-refresh fetches a members view from the API, writes users,
 * vehicles, members, positions and activity into the application store, prunes stale members, then
 * redraws through refreshViews. While the fragment is resumed, the application object sends it
 * activity, position, user and service events, which either reload the whole list or redraw one
 * row. A long press opens a contextual action mode whose menu depends on the current member's
 * permission. The remove, leave and location actions each end that mode once their request
 * settles.
 */
package com.telleza.app.fragment.circle;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ActivityType;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.api.model.view.MembersViewItem;
import com.telleza.api.service.ApiServices;
import com.telleza.api.task.TaskState;
import com.telleza.app.TellezaApplication;
import com.telleza.app.activity.CheckinActivity;
import com.telleza.app.activity.ConnectVehiclesActivity;
import com.telleza.app.activity.InviteContactsActivity;
import com.telleza.app.activity.MemberActivity;
import com.telleza.app.activity.PremiumActivity;
import com.telleza.app.adapter.MembersAdapter;
import com.telleza.app.fragment.CachedViewFragment;
import com.telleza.app.model.TimelineEntry;
import com.telleza.app.service.devicestatus.ServiceListener;
import com.telleza.app.service.notification.NotificationService;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.ShowcaseQueue;
import com.telleza.app.util.component.dialog.ActionDialog;
import com.telleza.app.util.component.dialog.MessageDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

public class MembersFragment extends CachedViewFragment implements ActionMode.Callback, ServiceListener, NotificationService.ActivityListener,
		NotificationService.UserListener, NotificationService.PositionsListener {

	/**
	 * Used as the log tag and as the key for progress dialogs, so each showProgressDialog call and
	 * its dismissProgressDialog call refer to the same dialog.
	 */
	private static final String TAG = MembersFragment.class.getSimpleName();
	/**
	 * Filled once when the class loads; onActivity returns at once for any activity whose type is
	 * not in this set.
	 */
	private static final Set<ActivityType> ACTIVITY_TYPES = new HashSet<>();

	static {
		ACTIVITY_TYPES.add(ActivityType.permission_changed);
		ACTIVITY_TYPES.add(ActivityType.user_leaves);
		ACTIVITY_TYPES.add(ActivityType.user_arrives);
		ACTIVITY_TYPES.add(ActivityType.new_member);
		ACTIVITY_TYPES.add(ActivityType.member_arrives);
		ACTIVITY_TYPES.add(ActivityType.member_leaves);
		ACTIVITY_TYPES.add(ActivityType.member_left);
		ACTIVITY_TYPES.add(ActivityType.member_removed);
		ACTIVITY_TYPES.add(ActivityType.vehicle_added);
		ACTIVITY_TYPES.add(ActivityType.vehicle_removed);
		ACTIVITY_TYPES.add(ActivityType.location_mode_changed);
		ACTIVITY_TYPES.add(ActivityType.circle_location_mode_changed);
	}

	@BindView(R.id.coordinator_layout)
	CoordinatorLayout coordinatorLayout;

	@BindView(R.id.members)
	RecyclerView membersView;

	@BindView(R.id.refresh_layout)
	SwipeRefreshLayout refreshLayout;

	@BindView(R.id.features_menu)
	FloatingActionsMenu featuresMenuButton;

	@BindView(R.id.invite_contacts)
	FloatingActionButton inviteContactsButton;

	@BindView(R.id.add_vehicles)
	FloatingActionButton addVehiclesButton;

	/**
	 * Each row is a TimelineEntry holding a member and either a user or a vehicle, which decides
	 * the row's kind throughout this class.
	 */
	private MembersAdapter adapter;
	/**
	 * Non-null only from startSelection until onDestroyActionMode runs; finishActionMode relies on
	 * this.
	 */
	private ActionMode actionMode;
	private ApiServices apiClient;
	/**
	 * Re-read by loadCircle and may be null, which refreshMembers and onActivity check before
	 * using it.
	 */
	private Circle circle;
	private TellezaApplication app;

	/**
	 * Becomes true the first time refreshViews runs, so the visibility callback only shows the
	 * showcase once the list has been filled.
	 */
	private boolean initialized;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// Views must be bound before setupAdapter and setupRefresh run, since both use bound
		// fields; app and apiClient are read by every later callback.
		View view = inflater.inflate(R.layout.fragment_circle_members, container, false);
		ButterKnife.bind(this, view);

		app = AppUtils.getApp(this);
		apiClient = ApiServices.getInstance(getContext());

		setupAdapter();
		setupRefresh();

		return view;
	}

	/**
	 * A tap opens the member's detail screen, and a long press starts a selection with its action
	 * mode.
	 */
	private void setupAdapter() {
		adapter = new MembersAdapter(getActivity());
		adapter.setSelectionListener(new ListenerContracts.ItemActionListener() {
			@Override
			public void onItemClick(View view, int position) {
				openMemberDetail(position);
			}

			@Override
			public void onItemLongClick(View view, int position) {
				startSelection(position);
			}
		});

		membersView.setLayoutManager(new LinearLayoutManager(getActivity()));
		membersView.setAdapter(adapter);
	}

	/**
	 * The swipe gesture calls refreshMembers, which stops the spinner itself, either at once when
	 * there is no circle or when the request reports PROCESSED.
	 */
	private void setupRefresh() {
		UiUtils.setSwipeRefreshColors(refreshLayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshMembers();
			}
		});
	}

	/**
	 * Reads the app's current circle on every call, so a circle switch made elsewhere is picked
	 * up; false means callers skip all view work.
	 */
	private boolean loadCircle() {
		circle = app.getCurrentCircle();
		return circle != null;
	}

	private void reloadMembers() {
		adapter.refresh();
	}

	/**
	 * Only the colours change: any permission other than user gets accent colours, while a
	 * user-level member or no member at all gets disabled colours. The button stays clickable, and
	 * its click handler explains the refusal.
	 */
	private void updateInviteButtonColors() {
		Member member = app.getCurrentUserMember(circle);
		if (member != null && !member.getPermission().equals(Permission.user)) {
			inviteContactsButton.setColorNormal(ContextCompat.getColor(getActivity(), R.color.accent));
			inviteContactsButton.setColorPressed(ContextCompat.getColor(getActivity(), R.color.accent_dark));
		} else {
			inviteContactsButton.setColorNormal(ContextCompat.getColor(getActivity(), R.color.button_disabled));
			inviteContactsButton.setColorPressed(ContextCompat.getColor(getActivity(), R.color.button_disabled_dark));
		}
	}

	/**
	 * Adds a premium check to the invite rule, so a non-premium admin sees disabled colours even
	 * though the click still leads to PremiumActivity.
	 */
	private void updateAddVehicleButtonColors() {
		Member member = app.getCurrentUserMember(circle);
		if (member != null && !member.getPermission().equals(Permission.user) && app.getCurrentUser().isPremium()) {
			addVehiclesButton.setColorNormal(ContextCompat.getColor(getActivity(), R.color.accent));
			addVehiclesButton.setColorPressed(ContextCompat.getColor(getActivity(), R.color.accent_dark));
		} else {
			addVehiclesButton.setColorNormal(ContextCompat.getColor(getActivity(), R.color.button_disabled));
			addVehiclesButton.setColorPressed(ContextCompat.getColor(getActivity(), R.color.button_disabled_dark));
		}
	}

	private void refreshIfCircleLoaded() {
		if (loadCircle()) {
			refreshViews();
		}
	}

	/**
	 * Called from onResume and after a successful refresh; sets initialized so that later
	 * visibility changes may show the showcase.
	 */
	private void refreshViews() {
		reloadMembers();
		updateInviteButtonColors();
		updateAddVehicleButtonColors();
		showFeatureShowcase();
		initialized = true;
	}

	/**
	 * The circle is loaded before the listeners are added, so onActivity has a circle to compare
	 * ids against; without one it ignores every activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshIfCircleLoaded();

		app.addActivityListener(this);
		app.addPositionListener(this);
		app.addUserListener(this);
		app.addServiceListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		app.removeActivityListener(this);
		app.removePositionListener(this);
		app.removeUserListener(this);
		app.removeServiceListener(this);

		featuresMenuButton.collapse();
		finishActionMode();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Close the host activity when MemberActivity returns result 101
		if (requestCode == 100 && resultCode == 101) {
			getActivity().finish();
		}
	}

	@OnClick(R.id.add_vehicles)
	void onAddVehicleClick() {
		Member member = app.getCurrentUserMember(circle);
		if (member == null || member.getPermission().equals(Permission.user)) {
			new MessageDialog(getActivity(), getString(R.string.activity_circle_dialog_no_permission_to_add_vehicles_title),
					getString(R.string.activity_circle_dialog_no_permission_to_add_vehicles_message)).show();
			return;
		}

		if (!app.getCurrentUser().isPremium()) {
			startActivity(new Intent(getContext(), PremiumActivity.class));
			return;
		}

		Intent intent = new Intent(getContext(), ConnectVehiclesActivity.class);
		intent.putExtra("CIRCLE_ID", circle.getId());
		startActivity(intent);
	}

	@OnClick(R.id.invite_contacts)
	void onInviteContactsClick() {
		Member member = app.getCurrentUserMember(circle);
		if (member == null || member.getPermission().equals(Permission.user)) {
			// Give user feedback
			new MessageDialog(getActivity(), getString(R.string.activity_circle_dialog_no_permission_to_invite_contacts_title),
					getString(R.string.activity_circle_dialog_no_permission_to_invite_contacts_message)).show();
			return;
		}

		Intent intent = new Intent(getContext(), InviteContactsActivity.class);
		intent.putExtra("CIRCLE_ID", circle.getId());
		startActivityForResult(intent, 3);
	}

	@OnClick(R.id.checkin)
	void onCheckinClick() {
		Intent intent = new Intent(getContext(), CheckinActivity.class);
		intent.putExtra("CIRCLE_ID", circle.getId());
		startActivity(intent);
	}

	/**
	 * The position is validated first because the list may have changed between the tap and this
	 * call.
	 */
	private void openMemberDetail(int position) {
		if (adapter.isValidPosition(position)) {
			TimelineEntry entry = adapter.getItem(position);
			Member member = entry.getMember();
			Intent intent = new Intent(getContext(), MemberActivity.class);
			intent.putExtra("MEMBER_ID", member.getId());
			// Request code 100 lets onActivityResult recognise the return from this screen.
			startActivityForResult(intent, 100);
		}
	}

	/**
	 * Any open mode is ended first, so only one row is selected. The row is selected before the
	 * mode starts because onPrepareActionMode reads adapter.getSelectedItem.
	 */
	private void startSelection(int position) {
		finishActionMode();
		adapter.select(position);
		actionMode = getActivity().startActionMode(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (initialized) {
				showFeatureShowcase();
			}
		} else {
			finishActionMode();
			if (featuresMenuButton != null) {
				featuresMenuButton.collapse();
			}
		}
	}

	/**
	 * Activities from other circles, or any while no circle is loaded, are dropped. Otherwise the
	 * change is applied either as a full reload or to the single matching row.
	 */
	@Override
	public void onActivity(Activity activity) {
		if (!activity.isOneOf(ACTIVITY_TYPES)) {
			return;
		}

		if (circle == null || !activity.getCircleId().equals(circle.getId())) {
			return;
		}

		// These types can add rows or change every row, so the whole list is reloaded instead of
		// patching one row.
		if (activity.isOneOf(ActivityType.new_member, ActivityType.vehicle_added, ActivityType.circle_location_mode_changed)) {
			adapter.refresh();
		} else if (activity.isOneOf(ActivityType.permission_changed) && activity.getRelatedId().equals(app.getCurrentUserId())) {
			updateInviteButtonColors();
			updateAddVehicleButtonColors();
		} else {
			// Scans rows in order and stops at the first match; when no row matches, the activity
			// changes nothing.
			for (int i = 0; i < adapter.getItems().size(); i++) {
				TimelineEntry entry = adapter.getItem(i);
				User user = entry.getUser();
				Vehicle vehicle = entry.getVehicle();

				if (activity.isOneOf(ActivityType.vehicle_removed)) {
					if (vehicle != null && vehicle.getId().equals(activity.getVehicleId())) {
						adapter.removeItemAt(i);
						break;
					}
				} else if (activity.isOneOf(ActivityType.member_removed)) {
					if (activity.getVehicleId() != null && vehicle != null && vehicle.getId().equals(activity.getVehicleId())) {
						adapter.removeItemAt(i);
						break;
					}
					if (activity.getRelatedId() != null && user != null && user.getId().equals(activity.getRelatedId())) {
						adapter.refresh();
						break;
					}
				} else if (activity.isOneOf(ActivityType.member_left)) {
					if (user != null && user.getId().equals(activity.getUserId())) {
						adapter.refresh();
						break;
					}
				} else {
					if (vehicle != null && vehicle.getId().equals(activity.getVehicleId())) {
						adapter.updateItemAt(i);
						break;
					}
					if (user != null && user.getId().equals(activity.getUserId())) {
						adapter.updateItemAt(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Used by the user and service callbacks. The isUserMember test comes first, so vehicle rows
	 * are skipped before getUser is compared, and at most one row is redrawn.
	 */
	private void refreshUserRow(User user) {
		// Refresh the row of the given user's membership
		for (int i = 0; i < adapter.getItems().size(); i++) {
			TimelineEntry entry = adapter.getItem(i);
			if (entry.getMember().isUserMember() && entry.getUser().equals(user)) {
				adapter.updateItemAt(i);
				break;
			}
		}
	}

	@Override
	public void onUserAdded(User user) {
		refreshUserRow(user);
	}

	@Override
	public void onUserRemoved(User user) {
		refreshUserRow(user);
	}

	@Override
	public void onServiceStarted() {
		refreshUserRow(app.getCurrentUser());
	}

	@Override
	public void onServiceStopped() {
		refreshUserRow(app.getCurrentUser());
	}

	@Override
	public void onPositions(Positions positions) {
		for (int i = 0; i < adapter.getItems().size(); i++) {
			TimelineEntry entry = adapter.getItem(i);
			if (entry.getUser() != null && entry.getUser().getId().equals(positions.getId())) {
				adapter.updateItemAt(i);
				break;
			}
		}
	}

	@Override
	public void onVehiclePositions(Positions positions) {
		for (int i = 0; i < adapter.getItems().size(); i++) {
			TimelineEntry entry = adapter.getItem(i);
			if (entry.getVehicle() != null && entry.getVehicle().getId().equals(positions.getId())) {
				adapter.updateItemAt(i);
				break;
			}
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.menu_member_selected, menu);
		// The status bar is darkened while the mode is open; onDestroyActionMode restores
		// primary_dark.
		UiUtils.setStatusBarColor(getActivity(), R.color.cab_background_dark);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean result = true;
		TimelineEntry entry = adapter.getSelectedItem();
		if (entry.getMember().isUserMember()) {
			mode.setTitle(entry.getUser().getFirstName());

			Member member = app.getCurrentCircleMember();
			if (member != null) {
				Member otherMember = entry.getMember();

				menu.findItem(R.id.update_location).setVisible(member.equals(otherMember));
				menu.findItem(R.id.request_location).setVisible(!member.equals(otherMember));
				menu.findItem(R.id.leave_circle).setVisible(member.equals(otherMember));
				menu.findItem(R.id.remove).setVisible(!member.equals(otherMember) && !member.getPermission().equals(Permission.user)
						&& !otherMember.getPermission().equals(Permission.owner));
			} else {
				result = false;
			}
		} else {
			mode.setTitle(entry.getVehicle().getName());

			menu.findItem(R.id.update_location).setVisible(false);
			menu.findItem(R.id.request_location).setVisible(false);
			menu.findItem(R.id.leave_circle).setVisible(false);

			Member member = app.getCurrentCircleMember();
			if (member != null
					&& (!member.getPermission().equals(Permission.user) || member.getUserId().equals(entry.getVehicle().getOwnerId()))) {
				menu.findItem(R.id.remove).setVisible(true);
			} else {
				menu.findItem(R.id.remove).setVisible(false);
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.remove:
				confirmRemoveMember();
				break;
			case R.id.leave_circle:
				confirmLeaveCircle();
				break;
			case R.id.update_location:
				updateLocation();
				break;
			case R.id.request_location:
				requestLocation(adapter.getSelectedItem().getUser());
				break;
		}
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		UiUtils.setStatusBarColor(getActivity(), R.color.primary_dark);

		if (loadCircle()) {
			adapter.clearSelection();
		}
	}

	/**
	 * Does nothing when no mode is open, so pause, visibility changes and request callbacks can
	 * all call it. finish leads to onDestroyActionMode, which clears the field.
	 */
	private void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	/**
	 * The mode ends whether the location update succeeds or fails.
	 */
	private void updateLocation() {
		AppUtils.requestLocationUpdate(getContext()).always(new AlwaysCallback<Void, APIException>() {
			@Override
			public void onAlways(Promise.State state, Void result, APIException exception) {
				finishActionMode();
			}
		});
	}

	/**
	 * Asks for the selected user's location within the current circle; the mode ends on either
	 * outcome.
	 */
	private void requestLocation(User user) {
		AppUtils.requestUserLocation(getContext(), coordinatorLayout, user, circle).always(
				new AlwaysCallback<Void, APIException>() {
					@Override
					public void onAlways(Promise.State state, Void result, APIException exception) {
						finishActionMode();
					}
				});
	}

	/**
	 * Cancelling ends the mode at once; confirming leaves it open until leaveCircle's request
	 * settles.
	 */
	private void confirmLeaveCircle() {
		TimelineEntry entry = adapter.getSelectedItem();
		if (entry == null) {
			return;
		}

		ActionDialog dialog = new ActionDialog(getActivity(), 
				getString(R.string.dialog_leave_circle_title),
				getString(R.string.dialog_leave_circle_message));

		dialog.setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				leaveCircle();
			}
		});

		dialog.setNegativeListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishActionMode();
			}
		});

		dialog.show();
	}

	/**
	 * On success the circle is dropped from the app store and the host activity is closed. On
	 * failure an error is shown. The mode ends in both cases, and a progress dialog keyed by TAG
	 * is shown on PENDING and dismissed on PROCESSED.
	 */
	private void leaveCircle() {
		apiClient.getCircleService()
				.leave(circle)
				.done(new DoneCallback<Void>() {
					@Override
					public void onDone(Void result) {
						app.removeCircle(circle);
						getActivity().finish();
					}
				})
				.fail(new FailCallback<APIException>() {
					@Override
					public void onFail(APIException exception) {
						Log.e(TAG, "Error leaving circle", exception);
						UiUtils.showError(coordinatorLayout, exception, getString(R.string.message_error_leaving_the_circle));
					}
				})
				.always(new AlwaysCallback<Void, APIException>() {
					@Override
					public void onAlways(Promise.State state, Void result, APIException exception) {
						finishActionMode();
					}
				})
				.progress(new ProgressCallback<TaskState>() {
					@Override
					public void onProgress(TaskState state) {
						if (TaskState.PENDING.equals(state)) {
							UiUtils.showProgressDialog(TAG, getActivity(), R.string.dialog_leaving_circle);
						} else if (TaskState.PROCESSED.equals(state)) {
							UiUtils.dismissProgressDialog(TAG);
						}
					}
				});
	}

	private void confirmRemoveMember() {
		// Captured as final because the dialog's positive listener passes it to removeMember after
		// the dialog returns.
		final TimelineEntry entry = adapter.getSelectedItem();
		if (entry == null) {
			return;
		}
		String title = getString(R.string.dialog_remove_member_title);
		// A user row uses the with-vehicles message and the user's first name; a vehicle row uses
		// the plain message and the vehicle's name.
		String message = entry.getMember().isUserMember()
				? getString(R.string.dialog_remove_member_with_vehicles_message, entry.getUser().getFirstName())
				: getString(R.string.dialog_remove_member_message, entry.getVehicle().getName());

		ActionDialog dialog = new ActionDialog(getActivity(), title, message);

		dialog.setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeMember(entry);
			}
		});

		dialog.setNegativeListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishActionMode();
			}
		});

		dialog.show();
	}

	/**
	 * On success the member, and any vehicle members it owns, are removed from the app store
	 * before the list reloads, so the reload no longer shows them.
	 */
	private void removeMember(final TimelineEntry entry) {
		apiClient.getCircleService()
				.removeMember(entry.getMember())
				.done(new DoneCallback<Void>() {
					@Override
					public void onDone(Void result) {
						app.removeMember(entry.getMember());
						app.removeOwnedVehicleMembers(entry.getMember());
						adapter.refresh();
					}
				})
				.fail(new FailCallback<APIException>() {
					@Override
					public void onFail(APIException exception) {
						Log.e(TAG, "Error removing member", exception);
						// The name is chosen by row kind, just as in the confirmation dialog.
						String name = entry.getMember().isUserMember() ? entry.getUser().getName() : entry.getVehicle().getName();
						UiUtils.showError(coordinatorLayout, exception, getString(R.string.message_error_removing_member_from_the_circle, name));
					}
				})
				.always(new AlwaysCallback<Void, APIException>() {
					@Override
					public void onAlways(Promise.State state, Void result, APIException exception) {
						finishActionMode();
					}
				})
				.progress(new ProgressCallback<TaskState>() {
					@Override
					public void onProgress(TaskState state) {
						if (TaskState.PENDING.equals(state)) {
							UiUtils.showProgressDialog(TAG, getActivity(), R.string.dialog_removing_member);
						} else if (TaskState.PROCESSED.equals(state)) {
							UiUtils.dismissProgressDialog(TAG);
						}
					}
				});
	}

	/**
	 * The showcase runs after a delay, so it checks again that the fragment is attached and
	 * visible, since either may have changed meanwhile.
	 */
	private void showFeatureShowcase() {
		final ShowcaseQueue queue = new ShowcaseQueue(getActivity());
		queue.runAfterDelay(new Runnable() {
			@Override
			public void run() {
				if (isAdded() && getUserVisibleHint()) {
					String descriptionFeatures;

					// The features description depends on permission: a plain user, or a user with
					// no member in this circle, gets the member text; everyone else gets the admin
					// text.
					Member currentMember = app.getCurrentUserMember(circle);
					if (currentMember == null || currentMember.getPermission().equals(Permission.user)) {
						descriptionFeatures = getString(R.string.activity_circle_showcase_member_features_description);
					} else {
						descriptionFeatures = getString(R.string.activity_circle_showcase_member_features_admin_description);
					}
					queue.addViewTarget("MEMBER_FEATURES", featuresMenuButton.getChildAt(3),
							getString(R.string.activity_circle_showcase_member_features_title), descriptionFeatures);

					// The first visible list row is the target for both the row-options and status
					// steps.
					View view = UiUtils.findFirstVisibleChild(membersView);

					queue.addViewTargetFull("MEMBER_OPTIONS",
							view, getString(R.string.activity_circle_showcase_member_options_title),
							getString(R.string.activity_circle_showcase_member_options_description),
							true, 60);

					queue.addChildViewTarget("MEMBER_STATUS",
							view, R.id.status, getString(R.string.activity_circle_showcase_member_status_title),
							getString(R.string.activity_circle_showcase_member_status_description));

					queue.showAll();
				}
			}
		});
	}

	/**
	 * With no circle there is nothing to fetch, so the spinner is stopped at once.
	 */
	private void refreshMembers() {
		if (circle == null) {
			refreshLayout.setRefreshing(false);
			return;
		}
		apiClient.getViewService()
				.getCircleMembersView(circle)
				.done(new DoneCallback<List<MembersViewItem>>() {
					@Override
					public void onDone(List<MembersViewItem> result) {
						// Collects every member in the response so that stored members absent from
						// it can be found afterwards.
						Set<Member> members = new HashSet<>();

						for (MembersViewItem item : result) {
							// An item with no user is treated as a vehicle item; its positions are
							// stored under whichever one it holds.
							if (item.getUser() != null) {
								app.putUser(item.getUser());
								app.setUserPositions(item.getUser(), item.getPositions());
							} else {
								app.putVehicle(item.getVehicle());
								app.setVehiclePositions(item.getVehicle(), item.getPositions());
							}

							app.putMember(item.getMember());
							app.setMemberActivity(item.getMember(), item.getActivity());
							members.add(item.getMember());
						}

						// Remove stored members that are no longer returned for this circle
						for (Member member : app.getCircleMembers(circle)) {
							if (!members.contains(member)) {
								app.removeMember(member);
							}
						}

						// The list is redrawn only after all store writes and removals, so the
						// adapter reloads from the updated store.
						refreshViews();
					}
				})
				.fail(new FailCallback<APIException>() {
					@Override
					public void onFail(APIException exception) {
						Log.e(TAG, "Error loading circle members", exception);
						UiUtils.showError(coordinatorLayout, exception, getString(R.string.activity_circle_message_error_loading_members));
					}
				})
				.progress(new ProgressCallback<TaskState>() {
					@Override
					public void onProgress(TaskState state) {
						// The spinner stops only when progress reports PROCESSED.
						if (TaskState.PROCESSED.equals(state)) {
							refreshLayout.setRefreshing(false);
						}
					}
				});
	}
}
