/*
 * Drives the home screen that lists the signed-in user's circles and pending invitations, with a
 * navigation drawer and a contextual action bar for one selected circle. Each onResume runs
 * checkSession, which either signs the user in, rebuilds the screen from data the application
 * object already holds, or fetches a fresh circles view. loadCircles stores that view in the
 * application object, registers this screen in KeyRegistry and then calls loadMainContent.
 * Invitation, activity and circle-user events arrive through listeners that are added in onResume
 * and removed in onPause, and each one updates the adapters before refreshUi recomputes which
 * layouts are visible. Server calls return promises whose progress callbacks show and hide a
 * progress indicator around each request.
 */
package com.telleza.app.activity;

import android.Manifest;
import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ActivityType;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.User;
import com.telleza.api.model.view.CirclesView;
import com.telleza.api.task.TaskState;
import com.telleza.app.adapter.CirclesAdapter;
import com.telleza.app.adapter.InvitationsAdapter;
import com.telleza.app.authentication.AccountSession;
import com.telleza.app.key.Key;
import com.telleza.app.key.KeyProvider;
import com.telleza.app.key.KeyRegistry;
import com.telleza.app.model.CircleTimeline;
import com.telleza.app.service.notification.NotificationService;
import com.telleza.app.util.AnalyticsTracker;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.DateHelper;
import com.telleza.app.util.EntityLoader;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.ShowcaseQueue;
import com.telleza.app.util.component.dialog.ActionDialog;
import com.newrelic.agent.android.NewRelic;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mediavrog.irr.IrrLayout;
import net.mediavrog.irr.b_2;
import net.mediavrog.irr.c_2;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

/**
 * Implements the drawer, action-mode, key, invitation and notification callbacks itself, so the
 * same instance is passed as the listener for each of them.
 */
public class MainActivity extends SubscriptionActivity implements NavigationView.OnNavigationItemSelectedListener, ActionMode.Callback,
        KeyProvider, InvitationsAdapter.InvitationActionListener, NotificationService.ActivityListener, NotificationService.CircleUserListener,
        NotificationService.InvitationListener {

    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * Activity types that make onActivity look for the affected circle in the list; onActivity
     * ignores any other type.
     */
    private static final Set<ActivityType> refreshActivityTypes = new HashSet<>();
    /**
     * Sign-in error keys that lead to an error message followed by logout, instead of the
     * try-again button.
     */
    private static final Set<String> authErrorKeys = new HashSet<>();

    static {
        refreshActivityTypes.add(ActivityType.member_arrives);
        refreshActivityTypes.add(ActivityType.member_leaves);
        refreshActivityTypes.add(ActivityType.member_removed);
        refreshActivityTypes.add(ActivityType.vehicle_removed);
        refreshActivityTypes.add(ActivityType.circle_updated);
        refreshActivityTypes.add(ActivityType.circle_location_mode_changed);
        refreshActivityTypes.add(ActivityType.user_leaves);
        refreshActivityTypes.add(ActivityType.user_arrives);

        authErrorKeys.add("user.auth.login.notFound");
        authErrorKeys.add("user.auth.password.notMatch");
    }

    /**
     * Holds this activity so anonymous callbacks and the inner DrawerToggle can pass the activity
     * where this would mean the inner object; it is set in onCreate before any setup method runs.
     */
    private MainActivity hostActivity;
    private DrawerToggle drawerToggle;
    private View drawerHeader;
    /**
     * The contextual bar opened by a long press on a circle; it is null when none is open, and
     * finishActionMode relies on that.
     */
    private ActionMode actionMode;
    private CirclesAdapter circlesAdapter;
    private InvitationsAdapter invitationsAdapter;
    /**
     * Menu captured in onCreateOptionsMenu; it is null until then, so updateHelpAlertVisibility
     * skips the toolbar item when it runs earlier.
     */
    private Menu optionsMenu;
    /**
     * True from the moment a permission request is sent until onRequestPermissionsResult clears
     * it; while it is set, checkSession does nothing.
     */
    private boolean permissionsRequested;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.coordinator_layout)
    CoordinatorLayout coordinatorLayout;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.navigation_view)
    NavigationView navigationView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.hi_user)
    TextView hiUserView;
    @BindView(R.id.try_again)
    View tryAgainView;
    @BindView(R.id.logo)
    View logoView;
    @BindView(R.id.invitations_pager)
    RecyclerView invitationsView;
    @BindView(R.id.circles_layout)
    View circlesLayout;
    @BindView(R.id.circles)
    RecyclerView circlesView;
    @BindView(R.id.create_circle_layout)
    View createCircleLayout;
    @BindView(R.id.new_circle)
    FloatingActionButton newCircleButton;

    /**
     * Identifies this screen in KeyRegistry as tied to Circle data. loadCircles registers it, and
     * checkSession asks whether it is registered to choose between reusing held data and fetching
     * again.
     */
    @Override
    public Key buildKey() {
        return Key.of(this).addClass(Circle.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must be bound and hostActivity set before the setup methods below, because the
        // DrawerToggle constructor and the adapters read those fields.
        ButterKnife.bind(this);
        NewRelic.withApplicationToken(getString(R.string.newrelic_token)).start(this);
        hostActivity = this;

        setupToolbar();
        setupDrawer();
        setupRecyclerViews();
        setupRefreshLayout();
        initRuleEngine();
        // Runs on each creation; the check itself uses a stored timestamp to decide whether to
        // contact the server.
        checkForUpdates();
        setTitle(getString(R.string.activity_title_circles));
    }

    private void initRuleEngine() {
        c_2.a(this);
    }

    /**
     * Checks the needed permissions and requests any missing one.
     *
     * @return true if any permission was missing; otherwise false.
     */
    private boolean requestMissingPermissions() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // READ_EXTERNAL_STORAGE is requested only on Jelly Bean (API 16) and later, the release
        // that introduced that permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // The return value and the field are set only when at least one permission is missing.
        // onRequestPermissionsResult does not examine request code 0 and handles every result the
        // same way.
        boolean requested = false;
        if (!permissions.isEmpty()) {
            requested = permissionsRequested = true;
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);
        }
        return requested;
    }

    private void resetSession() {
        application.startService();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
    }

    private void setupDrawer() {
        drawerToggle = new DrawerToggle();
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        drawerToggle.syncState();

        // The header view is kept so that populateDrawerHeader can later fill in its avatar, name
        // and account fields once a user is known.
        drawerHeader = navigationView.inflateHeaderView(R.layout.drawer_header);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Reached only through loadMainContent, after a current user has been established. The account
     * line keeps its layout text when AccountSession returns no account.
     */
    private void populateDrawerHeader() {
        User user = application.getCurrentUser();

        // Avatar
        AvatarLoader.load(user,
                (ImageView) ButterKnife.findById(drawerHeader, R.id.avatar),
                (int) getResources().getDimension(R.dimen.avatar_medium));

        // Name
        TextView nameView = ButterKnife.findById(drawerHeader, R.id.name);
        nameView.setText(user.getName());

        // Account
        TextView accountNameView = ButterKnife.findById(drawerHeader, R.id.account);
        Account accountName = AccountSession.getInstance(this).getAccount();
        if (accountName != null) {
            accountNameView.setText(accountName.name);
        }

        navigationView.getMenu().setGroupVisible(R.id.items, true);
        navigationView.getMenu().setGroupVisible(R.id.extra, true);
        navigationView.getMenu().setGroupVisible(R.id.others, true);
    }

    private void setupRecyclerViews() {
        circlesAdapter = new CirclesAdapter(this);
        // A short tap opens the circle; a long press starts the contextual action bar for that
        // row.
        circlesAdapter.setSelectionListener(new ListenerContracts.ItemActionListener() {
            @Override
            public void onItemClick(View v, int position) {
                openCircleAt(position);
            }

            @Override
            public void onItemLongClick(View v, int position) {
                startCircleSelection(position);
            }
        });
        circlesView.setLayoutManager(new LinearLayoutManager(this));
        circlesView.setAdapter(circlesAdapter);

        invitationsAdapter = new InvitationsAdapter(this);
        invitationsAdapter.setListener(this);
        // Invitations scroll horizontally, while circles scroll vertically.
        invitationsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        invitationsView.setAdapter(invitationsAdapter);
    }

    private void setupRefreshLayout() {
        UiUtils.setSwipeRefreshColors(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads without the full-screen progress. The spinner stops in
                // loadCircles' inner progress callback or in its outer failure callback.
                loadCircles(false);
            }
        });
    }

    private void readIntentExtras() {
        // A missing CIRCLE_ID gives -1, which openCircle ignores. openCircle copies this intent's
        // extras into the new intent before they are removed below, so ACTIVITY and POSITIONS
        // still reach CircleActivity.
        openCircle(getIntent().getLongExtra("CIRCLE_ID", -1), getIntent().getIntExtra("VIEW_TAB", -1));

        // Removing the extras stops the next onResume, which runs loadMainContent again, from
        // reopening the same circle.
        getIntent().removeExtra("CIRCLE_ID");
        getIntent().removeExtra("VIEW_TAB");
        getIntent().removeExtra("ACTIVITY");
        getIntent().removeExtra("POSITIONS");
    }

    private void updateHelpAlertVisibility() {
        if (optionsMenu != null) {
            // The help alert item is visible only while at least one circle is listed.
            optionsMenu.findItem(R.id.help_alert).setVisible(!circlesAdapter.isEmpty());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session check runs on every resume, so returning from sign-in, permission prompts or
        // other screens rebuilds the content.
        checkSession();
        // Listeners are added here and removed in onPause, so pushed events touch the views only
        // while this screen is in the foreground.
        application.addInvitationListener(this);
        application.addActivityListener(this);
        application.addCircleUserListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        application.removeInvitationListener(this);
        application.removeActivityListener(this);
        application.removeCircleUserListener(this);
        // Finishing the action mode on pause also clears the selection through
        // onDestroyActionMode.
        finishActionMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflating so that updateHelpAlertVisibility can find the help_alert item
        // right away.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        updateHelpAlertVisibility();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help_alert:
                startActivity(new Intent(this, HelpAlertActivity.class));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        CircleTimeline selectedItem = circlesAdapter.getSelectedItem();
        boolean inflated = false;
        // With no selection this returns false, and the platform then abandons starting the action
        // mode.
        if (selectedItem != null) {
            mode.getMenuInflater().inflate(R.menu.menu_circle_selected, menu);
            // The status bar darkens while the action mode is open; onDestroyActionMode restores
            // primary_dark.
            UiUtils.setStatusBarColor(this, R.color.cab_background_dark);
            inflated = true;
        }
        return inflated;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // discover user permission to handle actions
        CircleTimeline selectedItem = circlesAdapter.getSelectedItem();
        // Assumes a selection exists, which onCreateActionMode has already required before this
        // runs.
        Circle circle = selectedItem.getCircle();
        mode.setTitle(circle.getName());
        Member member = application.getCurrentUserMember(circle);

        // take care of user permission
        if (member != null && (member.getPermission().equals(Permission.owner)
                || member.getPermission().equals(Permission.admin))) {
            menu.findItem(R.id.edit_circle).setVisible(true);
        } else {
            menu.findItem(R.id.edit_circle).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_circle:
                editSelectedCircle();
                break;
            case R.id.leave_circle:
                confirmLeaveCircle();
                break;
            default:
                break;
        }
        // Returns true for every item, unknown ones included, so each click counts as handled.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Because the selection is cleared here, startCircleSelection must finish any old mode
        // before it selects a new row.
        circlesAdapter.clearSelection();
        UiUtils.setStatusBarColor(this, R.color.primary_dark);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // no matter if the permission was granted or denied, it is finished
        permissionsRequested = false;

        UiUtils.showLocationSettingsNotification(this, false);
    }

    @Override
    public void onActivity(Activity activity) {
        // Only types in refreshActivityTypes are handled. The loop stops at the first row whose
        // circle id matches the activity's circle id, and does nothing if no row matches.
        if (activity.isOneOf(refreshActivityTypes)) {
            List<CircleTimeline> circleTimelines = circlesAdapter.getItems();
            for (int i = 0; i < circleTimelines.size(); i++) {
                CircleTimeline timeline = circlesAdapter.getItem(i);
                Circle circle = timeline.getCircle();
                if (circle.getId().equals(activity.getCircleId())) {
                    // When the removed member is the current user, a toast is shown and the circle
                    // is dropped from the application store and from the list. Any other matching
                    // event just rebinds that row.
                    if (activity.isOneOf(ActivityType.member_removed)
                            && application.getCurrentUserId().equals(activity.getRelatedId())) {
                        String msg = getString(R.string.message_you_ve_just_been_removed_from_the_circle_name, circle.getName());
                        UiUtils.showToast(this, msg);
                        application.removeCircle(circle);
                        circlesAdapter.removeItemAt(i);
                        // refreshUi after the removal lets an emptied list switch to the
                        // create-circle layout.
                        refreshUi();
                    } else {
                        circlesAdapter.updateItemAt(i);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCircleUser(Circle circle, User user) {
        // Finds the row whose circle equals the given one, shows a toast naming the circle and the
        // user, removes the row and stops at the first match.
        List<CircleTimeline> circleTimelines = circlesAdapter.getItems();
        for (int i = 0; i < circleTimelines.size(); i++) {
            CircleTimeline timeline = circlesAdapter.getItem(i);
            if (timeline.getCircle().equals(circle)) {
                String msg = getString(R.string.message_the_circle_was_just_removed_by_user, circle.getName(),
                        user.getFirstName());
                UiUtils.showToast(this, msg);
                circlesAdapter.removeItemAt(i);
                refreshUi();
                break;
            }
        }
    }

    @Override
    public void onInvitation(Invitation invitation) {
        // The adapter reloads its invitations, then refreshUi decides whether the invitation strip
        // or the logo shows.
        invitationsAdapter.refresh();
        refreshUi();
    }

    @Override
    public void onAccept(final Invitation invitation) {
        // On success the new membership is stored and the invitation is removed. The circle, held
        // until now among the pending circles filled by loadCircles, moves into the user's circles
        // before its activities are fetched for a new top row.
        apiClient.getCircleService().acceptInvitation(invitation)
                .done(new DoneCallback<Member>() {
                    @Override
                    public void onDone(Member member) {
                        application.putMember(member);
                        application.removeInvitation(invitation);
                        invitationsAdapter.removeItem(invitation);

                        // This refreshUi runs before the circle row exists; loadCircleActivities
                        // calls it again once the row has been inserted.
                        refreshUi();
                        final Circle circle = application.getPendingCircle(invitation.getCircleId());
                        application.putCircle(circle);
                        loadCircleActivities(circle);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        // An invitation the server no longer has is removed locally as if it had
                        // been handled. Any other error keeps the invitation and shows a message
                        // naming the inviting user.
                        if ("invitation.doesNotExists".equals(e.getKey())) {
                            application.removeInvitation(invitation);
                            invitationsAdapter.removeItem(invitation);
                            refreshUi();
                        } else {
                            Log.e(logTag, "Error while accept invitation", e);
                            UiUtils.showError(coordinatorLayout, e,
                                    getString(R.string.activity_main_message_error_while_accept_user_invitation,
                                            application.getUser(invitation.getUserId()).getFirstName()));
                        }
                    }
                })
                .progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState status) {
                        // The progress dialog is keyed by logTag, so the PROCESSED state dismisses
                        // the same dialog that PENDING opened.
                        if (TaskState.PENDING.equals(status)) {
                            UiUtils.showProgressDialog(logTag, hostActivity, R.string.activity_main_dialog_accepting_invitation);
                        } else if (TaskState.PROCESSED.equals(status)) {
                            UiUtils.dismissProgressDialog(logTag);
                        }
                    }
                });
    }

    @Override
    public void onRefuse(final Invitation invitation) {
        // Handled like onAccept without the membership step: both success and a missing invitation
        // remove it locally.
        apiClient.getCircleService().refuseInvitation(invitation)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void ignored) {
                        application.removeInvitation(invitation);
                        invitationsAdapter.removeItem(invitation);
                        refreshUi();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        if ("invitation.doesNotExists".equals(e.getKey())) {
                            application.removeInvitation(invitation);
                            invitationsAdapter.removeItem(invitation);
                            refreshUi();
                        } else {
                            Log.e(logTag, "Error while refuse invitation", e);
                            UiUtils.showError(coordinatorLayout, e,
                                    getString(R.string.activity_main_message_error_while_refuse_user_invitation,
                                            application.getUser(invitation.getUserId()).getFirstName()));
                        }
                    }
                })
                .progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState status) {
                        if (TaskState.PENDING.equals(status)) {
                            UiUtils.showProgressDialog(logTag, hostActivity, R.string.activity_main_dialog_refusing_invitation);
                        } else if (TaskState.PROCESSED.equals(status)) {
                            UiUtils.dismissProgressDialog(logTag);
                        }
                    }
                });
    }

    /**
     * Fetches the circle's activities, replaces the list stored for that circle and inserts a
     * timeline at position 0, scrolling there so the new circle is visible. A failure only shows
     * an error and adds no row.
     */
    private void loadCircleActivities(final Circle circle) {
        apiClient.getCircleService().getActivities(circle)
                .done(new DoneCallback<List<Activity>>() {
                    @Override
                    public void onDone(List<Activity> activities) {
                        application.getCircleActivities(circle).clear();
                        application.setCircleActivities(circle, activities);

                        CircleTimeline circleTimeline = new CircleTimeline();
                        circleTimeline.setCircle(circle);
                        circleTimeline.setActivities(activities);
                        circlesAdapter.insertItem(0, circleTimeline);
                        circlesView.scrollToPosition(0);
                        refreshUi();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        Log.e(logTag, "Error loading recent circle activities", e);
                        UiUtils.showError(coordinatorLayout, e,
                                getString(R.string.activity_main_message_error_loading_recent_circle_activities, circle.getName()));
                    }
                });
    }

    /**
     * Both the floating button and the empty-state create button lead here.
     */
    @OnClick({R.id.new_circle, R.id.create_circle})
    void onNewCircleClick() {
        openNewCircle();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_profile:
                openProfile();
                break;
            case R.id.share:
                shareApp();
                break;
            case R.id.rate_us:
                rateApp();
                break;
            case R.id.premium:
                openPremium();
                break;
            case R.id.contact_us:
                openContactUs();
                break;
            case R.id.settings:
                openSettings();
                break;
            case R.id.logout:
                confirmLogout();
                break;
            default:
                break;
        }
        // Every drawer item reports as handled, unknown ones included.
        return true;
    }

    private void openProfile() {
        drawerLayout.closeDrawer(navigationView);
        // The profile screen is started for a result with request code 4.
        startActivityForResult(new Intent(this, UserProfileActivity.class), 4);
    }

    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text embeds the store link returned by AppUtils.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.activity_main_share_message, AppUtils.getPlayStoreUrl(this)));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.activity_main_share_title)));
    }

    private void rateApp() {
        startActivity(AppUtils.getPlayStoreIntent(this));
    }

    private void openPremium() {
        startActivity(new Intent(this, PremiumActivity.class));
    }

    private void openContactUs() {
        startActivity(new Intent(this, ContactUsActivity.class));
    }


    private void openSettings() {
        startActivity(new Intent(this, GeneralSettingsActivity.class));
    }

    /**
     * Logout runs only after the user confirms in the dialog.
     */
    private void confirmLogout() {
        ActionDialog dialog = new ActionDialog(this,
                getString(R.string.activity_main_dialog_logout_title),
                getString(R.string.activity_main_dialog_logout_message));
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        dialog.show();
    }

    private void logout() {
        // After AccountSession logs out, the cache and the service are cleared and sign-in starts
        // again at once. The content views stay hidden until a later load fills them. The success
        // flag passed in is not examined.
        AccountSession.getInstance(this).logOut(this).done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean success) {
                AnalyticsTracker.trackLogout(hostActivity);
                drawerLayout.closeDrawer(navigationView);

                application.clearCache();
                application.stopService();
                authenticateUser();

                circlesLayout.setVisibility(View.GONE);
                newCircleButton.setVisibility(View.GONE);
                createCircleLayout.setVisibility(View.GONE);
                invitationsView.setVisibility(View.GONE);
            }
        });
    }

    private void openCircleAt(int position) {
        // Positions the adapter rejects are ignored, so a click on a stale row does nothing.
        if (circlesAdapter.isValidPosition(position)) {
            CircleTimeline timeline = circlesAdapter.getItem(position);
            openCircle(timeline.getCircle().getId(), -1);
        }
    }

    private void startCircleSelection(int position) {
        if (circlesAdapter.isValidPosition(position)) {
            // Any open mode is finished first, because its onDestroyActionMode clears the adapter
            // selection and would otherwise wipe the row selected next.
            finishActionMode();
            circlesAdapter.select(position);
            actionMode = startActionMode(this);
        }
    }

    private boolean shouldPromptPremium() {
        // With freeLimit 2, a non-premium user with 2 circles is sent to PremiumActivity and one
        // with 1 circle goes to NewCircleActivity. Premium users always go to NewCircleActivity.
        int freeLimit = 2;
        return !application.getCurrentUser().isPremium()
                && application.getCircles().size() >= freeLimit;
    }

    private void openNewCircle() {
        Intent target = shouldPromptPremium()
                ? new Intent(this, PremiumActivity.class)
                : new Intent(this, NewCircleActivity.class);
        startActivity(target);
    }

    private void editSelectedCircle() {
        CircleTimeline timeline = circlesAdapter.getSelectedItem();
        // Does nothing when the selection has already been cleared; the circle id travels as
        // CIRCLE_ID.
        if (timeline != null) {
            Intent intent = new Intent(this, EditCircleActivity.class);
            intent.putExtra("CIRCLE_ID", timeline.getCircle().getId());
            startActivity(intent);
        }
    }

    private void openCircle(long circleId, int viewTab) {
        // A circle id of -1 means no circle and starts nothing; a viewTab of -1 is passed on
        // unchanged.
        if (circleId != -1) {
            Intent intent = new Intent(this, CircleActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("CIRCLE_ID", circleId);
            intent.putExtra("VIEW_TAB", viewTab);
            startActivity(intent);
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            // Nulling the field lets later calls skip the finish, so this method can be called
            // repeatedly.
            actionMode = null;
        }
    }

    /**
     * Recomputes visibility from the two adapters. With no circles, the greeting and the create
     * layout show on the primary color and the list and FAB are hidden; with circles, the reverse.
     * Invitations, when present, take the logo's place. The try-again view is always hidden here,
     * so a later failure has to call showTryAgain again.
     */
    private void refreshUi() {
        hideTryAgain();

        if (circlesAdapter.isEmpty()) {
            // Hi user
            hiUserView.setText(getString(R.string.activity_main_hi, application.getCurrentUser().getFirstName()));

            // Color the drawer
            drawerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));

            // Circles
            circlesLayout.setVisibility(View.GONE);

            // FAB
            newCircleButton.setVisibility(View.GONE);

            // Create circle layout
            createCircleLayout.setVisibility(View.VISIBLE);
        } else {
            // Color the drawer
            drawerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.window_background));

            // Circles
            circlesLayout.setVisibility(View.VISIBLE);

            // FAB
            newCircleButton.setVisibility(View.VISIBLE);

            // Create circle layout
            createCircleLayout.setVisibility(View.GONE);
        }

        if (!invitationsAdapter.isEmpty()) {
            invitationsView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
        } else {
            invitationsView.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
        }
    }

    private void confirmLeaveCircle() {

        // The selected timeline is captured now, so the dialog's positive action works on it even
        // if the adapter selection changes before the user answers.
        final CircleTimeline timeline = circlesAdapter.getSelectedItem();
        if (timeline != null) {
            ActionDialog dialog = new ActionDialog(hostActivity,
                    getString(R.string.dialog_leave_circle_title),
                    getString(R.string.dialog_leave_circle_message));

            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    leaveCircle(timeline);
                }
            });

            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling finishes the action mode, which also clears the selection.
                    finishActionMode();
                }
            });
            dialog.show();
        }
    }

    /**
     * On success the circle leaves the application store and its row is removed. The always
     * callback finishes the action mode on both success and failure.
     */
    private void leaveCircle(final CircleTimeline timeline) {
        final Circle circle = timeline.getCircle();
        apiClient.getCircleService().leave(circle)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void ignored) {
                        application.removeCircle(circle);
                        circlesAdapter.removeItem(timeline);
                        refreshUi();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        Log.e(logTag, "Error leaving circle", e);
                        UiUtils.showError(coordinatorLayout, e, getString(R.string.message_error_leaving_the_circle));
                    }
                })
                .always(new AlwaysCallback<Void, APIException>() {
                    @Override
                    public void onAlways(Promise.State task, Void data, APIException fail) {
                        // finish it when success or error
                        finishActionMode();
                    }
                })
                .progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState status) {
                        if (TaskState.PENDING.equals(status)) {
                            UiUtils.showProgressDialog(logTag, hostActivity, R.string.dialog_leaving_circle);
                        } else if (TaskState.PROCESSED.equals(status)) {
                            UiUtils.dismissProgressDialog(logTag);
                        }
                    }
                });
    }

    private void checkSession() {
        // Three cases: with no user, the adapters are cleared and sign-in starts; with a user and
        // this screen registered in KeyRegistry, the held data is reused; with a user but no
        // registration, the adapters are cleared and circles are fetched without full-screen
        // progress.
        if (!permissionsRequested) {
            if (application.getCurrentUser() == null) {
                clearData();
                authenticateUser();
            } else if (KeyRegistry.getInstance().isRegistered(this)) {
                loadMainContent();
            } else {
                clearData();
                loadCircles(false);
            }
        }
    }

    /**
     * The intent is read first so a requested circle opens. Then the header, lists and help item
     * are filled before the delayed prompt and the showcase are scheduled.
     */
    private void loadMainContent() {
        readIntentExtras();
        populateDrawerHeader();
        reloadData();
        updateHelpAlertVisibility();
        showIrrLayout();
        showShowcase();
    }

    private void reloadData() {
        // Both adapters refresh, then refreshUi sets visibility from their new contents.
        circlesAdapter.refresh();
        invitationsAdapter.refresh();
        refreshUi();
    }

    private void clearData() {
        circlesAdapter.clearItems();
        invitationsAdapter.clearItems();
    }

    /**
     * When d() on the c_2 read from the layout returns false, a delay of 5 * 1000 = 5000 ms
     * passes. Then the layout's action listener is set to open the contact screen and b() is
     * called on that c_2.
     */
    private void showIrrLayout() {
        final IrrLayout irrLayout = ButterKnife.findById(hostActivity, R.id.irr_layout);
        final c_2 ruleEngine = (c_2) irrLayout.getRuleEngine();

        // show irrLayout after 5 seconds
        if (!ruleEngine.d()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    irrLayout.setOnUserActionListener(new b_2(null, null) {
                        @Override
                        public void a(Context context) {
                            openContactUs();
                        }
                    });

                    ruleEngine.b();
                }
            }, 5 * 1000);
        }
    }

    private void showShowcase() {
        // Targets are queued inside runAfterDelay. The two circle targets are added only when
        // circles are listed, because one of them points at the first visible row.
        final ShowcaseQueue queue = new ShowcaseQueue(this);

        queue.runAfterDelay(new Runnable() {
            @Override
            public void run() {
                queue.addToolbarTarget("MAIN_MENU", toolbar, getString(R.string.activity_main_showcase_main_menu_title),
                        getString(R.string.activity_main_showcase_main_menu_description));

                if (!circlesAdapter.isEmpty()) {
                    queue.addViewTarget("CIRCLE_FEATURES", newCircleButton, getString(R.string.activity_main_showcase_circle_features_title),
                            getString(R.string.activity_main_showcase_circle_features_description));

                    queue.addViewTargetFull("CIRCLE_OPTIONS", UiUtils.findFirstVisibleChild(circlesView),
                            getString(R.string.activity_main_showcase_circle_options_title),
                            getString(R.string.activity_main_showcase_circle_options_description), true, 100);
                }

                queue.addToolbarItemTarget("HELP_ALERT", toolbar, R.id.help_alert, getString(R.string.activity_main_showcase_help_alert_title),
                        getString(R.string.activity_main_showcase_help_alert_description));

                queue.showAll();
            }
        });
    }

    private void showTryAgain() {
        tryAgainView.setVisibility(View.VISIBLE);
    }

    private void hideTryAgain() {
        tryAgainView.setVisibility(View.GONE);
    }

    @OnClick(R.id.try_again)
    void onTryAgainClick() {
        // The try-again button restarts sign-in, which on success loads circles with progress.
        hideTryAgain();
        authenticateUser();
    }

    private void checkForUpdates() {
        // The server is asked for the latest version code only when DateHelper reports at least 5
        // days since last_version_check. The timestamp is written only after a successful reply,
        // so a failed request is tried again on the next creation.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // -1 is the default when no check has been stored.
        long lastCheck = preferences.getLong("last_version_check", -1);
        int daysBetween = DateHelper.daysBetween(new Date(), new Date(lastCheck));
        int daysToCheck = 5;

        if (daysBetween >= daysToCheck) {
            apiClient.getUserService().getAndroidVersion().done(new DoneCallback<Integer>() {
                @Override
                public void onDone(Integer versionCode) {

                    preferences.edit().putLong("last_version_check", new Date().getTime()).apply();

                    // notify only when the latest version is more than 2 ahead of this build (54)
                    if (54 < versionCode - 2) {
                        // Example: a server version of 57 gives 55, which is greater than 54, so
                        // the notification is posted; 56 gives 54, so nothing is posted.
                        int notificationId = -2;
                        Intent target = AppUtils.getPlayStoreIntent(hostActivity);
                        NotificationCompat.Builder builder = UiUtils.buildNotification(hostActivity, notificationId, null,
                                getString(R.string.notification_update_app_title),
                                getString(R.string.notification_update_app_message), target, false);

                        // The update action carries a PendingIntent for the same store intent,
                        // with request code 0 and no flags. The fixed id -2 means a new post
                        // replaces an earlier one.
                        PendingIntent updateIntent = PendingIntent.getActivity(hostActivity, 0, target, 0);
                        builder.addAction(R.drawable.thumb_up,
                                getString(R.string.notification_update_app_action_update_now), updateIntent);

                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(notificationId, builder.build());
                    }

                }
            });
        }
    }

    /**
     * On success the user id is passed to monitoring and the service restarts. Circles load with
     * progress unless a permission request was just sent; in that case loading is left to
     * checkSession once the flag is cleared.
     */
    private void authenticateUser() {
        AccountSession.getInstance(this).signIn(this).done(new DoneCallback<User>() {
            @Override
            public void onDone(User user) {
                NewRelic.setUserId(user.getId().toString());

                resetSession();

                // request missing permissions after login
                if (!requestMissingPermissions()) {
                    loadCircles(true);
                }
            }
        }).fail(new FailCallback<APIException>() {
            @Override
            public void onFail(APIException e) {
                // authentication.canceled finishes this screen, and authentication.waiting only
                // logs. Keys in authErrorKeys show an error and log out, which starts sign-in
                // again. Any other error offers the try-again button.
                if ("authentication.canceled".equals(e.getKey())) {
                    finish();
                } else if ("authentication.waiting".equals(e.getKey())) {
                    Log.i(logTag, "Waiting for user authentication");
                } else {
                    Log.e(logTag, "Error authenticating user", e);
                    if (authErrorKeys.contains(e.getKey())) {
                        UiUtils.showError(hostActivity, e, getString(R.string.activity_main_message_error_authenticating_user));
                        logout();
                    } else {
                        UiUtils.showError(coordinatorLayout, e, getString(R.string.message_authentication_error));
                        showTryAgain();
                    }
                }
            }
        }).progress(new ProgressCallback<TaskState>() {
            @Override
            public void onProgress(TaskState status) {
                if (TaskState.PENDING.equals(status)) {
                    UiUtils.showProgress(hostActivity);
                } else if (TaskState.PROCESSED.equals(status)) {
                    UiUtils.hideProgress(hostActivity);
                }
            }
        });
    }

    /**
     * Works in two stages: it fetches the combined circles view, then loads the entities for all
     * its recent activities, flattened across circles into one list. Only after both succeed are
     * the data stored, this screen registered and the content rebuilt. showProgress chooses the
     * full-screen progress.
     */
    private void loadCircles(final boolean showProgress) {

        apiClient.getViewService().getCirclesView().done(new DoneCallback<CirclesView>() {
            @Override
            public void onDone(final CirclesView circlesView) {

                List<Activity> activities = new ArrayList<>();
                for (List<Activity> item : circlesView.getRecentActivities().values()) {
                    activities.addAll(item);
                }

                EntityLoader.loadActivities(application, activities)
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void v) {
                                application.syncCircles(circlesView.getCircles());
                                application.putCircleActivities(circlesView.getRecentActivities());
                                application.putPendingCircles(circlesView.getRelatedCircles());
                                application.putUsers(circlesView.getRelatedUsers());
                                application.putMembers(circlesView.getMembers());
                                // Invitations are replaced, not merged, so ones the server no
                                // longer returns disappear.
                                application.getInvitations().clear();
                                application.addInvitations(circlesView.getInvitations());

                                // Registration makes the next checkSession reuse this data instead
                                // of fetching again.
                                KeyRegistry.getInstance().register(hostActivity);

                                loadMainContent();
                            }
                        }).fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        Log.e(logTag, "Error loading content", e);
                        UiUtils.showError(coordinatorLayout, e,
                                getString(R.string.activity_main_message_error_loading_circles));
                    }
                }).progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState status) {
                        if (showProgress) {
                            if (TaskState.PENDING.equals(status)) {
                                UiUtils.showProgress(hostActivity);
                            } else if (TaskState.PROCESSED.equals(status)) {
                                UiUtils.hideProgress(hostActivity);
                            }
                        }
                        // The swipe spinner is stopped on every progress state of the second
                        // stage, whether or not the full-screen progress is in use.
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }).fail(new FailCallback<APIException>() {
            @Override
            public void onFail(APIException e) {
                Log.e(logTag, "Error loading content", e);
                UiUtils.showError(coordinatorLayout, e,
                        getString(R.string.activity_main_message_error_loading_circles));

                // A failure in the first stage never reaches the inner callbacks, so the spinner
                // has to be stopped here as well.
                refreshLayout.setRefreshing(false);
            }
        }).progress(new ProgressCallback<TaskState>() {
            @Override
            public void onProgress(TaskState status) {
                if (showProgress) {
                    if (TaskState.PENDING.equals(status)) {
                        UiUtils.showProgress(hostActivity);
                    } else if (TaskState.PROCESSED.equals(status)) {
                        UiUtils.hideProgress(hostActivity);
                    }
                }
            }
        });
    }

    /**
     * Created in setupDrawer. It reads hostActivity, drawerLayout and toolbar, so it must be
     * constructed after those fields are set. Opening or closing the drawer invalidates the
     * options menu and resyncs the toggle icon.
     */
    private class DrawerToggle extends ActionBarDrawerToggle {

        private DrawerToggle() {
            super(hostActivity, drawerLayout, toolbar, R.string.drawer_opened, R.string.drawer_closed);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            invalidateOptionsMenu();
            syncState();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            invalidateOptionsMenu();
            syncState();
        }

    }

}
