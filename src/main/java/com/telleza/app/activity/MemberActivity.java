/*
 * Shows one circle member's profile and activity feed. The header shows the user's or vehicle's
 * avatar and name, the menu offers leaving or removing, and the feed lists activities grouped
 * under month and day headers. Setup finds the member from the MEMBER_ID extra and stops if none
 * is found. Activities come from the application cache when this screen's key is already
 * registered; otherwise they come from the view service, whose result fills the cache and
 * registers the key. The feed shows pages of 20 from that cache and asks the circle service for
 * older entries once the cache is used up, while the activities list and calendar field carry
 * paging and grouping state between calls.
 */
package com.telleza.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.api.task.TaskState;
import com.telleza.app.adapter.DailyActivityHolder;
import com.telleza.app.adapter.MemberActivityHolder;
import com.telleza.app.adapter.MonthlyActivityHolder;
import com.telleza.app.key.Key;
import com.telleza.app.key.KeyProvider;
import com.telleza.app.key.KeyRegistry;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.dialog.ActionDialog;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


public class MemberActivity extends SubscriptionActivity implements KeyProvider {

    private static final String TAG = MemberActivity.class.getSimpleName();

    @BindView(R.id.root) View rootView;
    @BindView(R.id.collapsing_toolbar) CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.activities) LinearLayout activitiesLayout;
    @BindView(R.id.avatar) ImageView avatarView;
    @BindView(R.id.progress_view) ProgressView progressView;
    @BindView(R.id.show_more) Button showMoreButton;
    @BindView(R.id.call) View callView;
    @BindView(R.id.call_icon) ImageView callIconView;
    @BindView(R.id.history_icon) ImageView historyIconView;

    /**
     * Same object as this; kept so the anonymous callbacks below can pass the screen as a Context.
     */
    private MemberActivity activity;
    private DailyActivityHolder dailyActivityHolder;
    private MonthlyActivityHolder monthlyActivityHolder;

    private Member member;
    private Circle circle;
    /**
     * Date of the most recent day group opened by addActivityViews. It starts at the current time
     * and is compared with each new activity to decide whether a month or day header is needed.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Null until onCreateOptionsMenu runs, which is why updateMenuItems checks it and is called
     * both from initData and from onCreateOptionsMenu.
     */
    private Menu optionsMenu;
    /**
     * Activities already shown, in display order; its size is the offset into the cached list
     * where the next page starts.
     */
    private List<Activity> activities = new ArrayList<>();

    @Override
    public Key buildKey() {
        // Key for this screen, scoped to this member's id and to Activity. It reads
        // member, so member must be loaded first.
        return Key.of(this)
                .add(Member.class, member.getId()).addClass(Activity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        ButterKnife.bind(this);
        activity = this;

        initData();
        UiUtils.hideKeyboard(this);
    }

    /**
     * Looks the member up in the application store by the MEMBER_ID extra, using -1 when the extra
     * is absent. When no member is found the screen finishes and false is returned, so initData
     * stops before anything dereferences member.
     */
    private boolean loadMember() {
        long memberId = getIntent().getLongExtra("MEMBER_ID", -1);
        member = application.getMember(memberId);
        boolean loaded = false;
        if (member == null) {
            finish();
        }
        else {
            loaded = true;
        }
        return loaded;
    }

    private void loadCircle() {
        circle = application.getCircle(member.getCircleId());
    }

    private void bindHeader() {
        // User members show the user's avatar and name, and the call button appears only when the
        // user has a phone; any other member is handled as a vehicle. The avatar is sized to the
        // screen width by 250 dp.
        if (member.isUserMember()) {
            User user = application.getMemberUser(member);
            AvatarLoader.loadUserAvatar(user, avatarView, AppUtils.getScreenWidth(this), AppUtils.dpToPx(250));
            collapsingToolbar.setTitle(user.getName());

            if (user.getPhone() != null) {
                callView.setVisibility(View.VISIBLE);
            }
        }
        else {
            Vehicle vehicle = application.getMemberVehicle(member);
            AvatarLoader.loadVehicleAvatar(vehicle, avatarView, AppUtils.getScreenWidth(this), AppUtils.dpToPx(250));
            collapsingToolbar.setTitle(vehicle.getName());
        }
    }
    
    private void loadActivities() {
        List<Activity> activities = application.getMemberActivities(member);

        this.activities.clear();
        // Replaces the shown list with the first page of the cache, at most 20 entries: 35 cached
        // gives entries 0–19, while 8 cached gives all 8. finishLoading then shows the show-more
        // button only for a full page.
        this.activities.addAll(activities.subList(0, activities.size() < 20 ? activities.size() : 20));
        addActivityViews(this.activities);
        finishLoading(this.activities);
    }

    /**
     * Only ever makes items visible and never hides one. Both the menu and the member must exist
     * before it does anything.
     */
    private void updateMenuItems() {
        if (optionsMenu == null || member == null) {
            return;
        }

        // me is the current user's membership in this circle; its permission decides what may be
        // removed.
        Member me = application.getCurrentUserMember(circle);
        if (member.isUserMember()) {
            // Viewing oneself offers leaving. Viewing another user offers removal only when the
            // current user's permission is not plain user and the target is not the owner.
            if (member.getUserId().equals(application.getCurrentUserId())) {
                optionsMenu.findItem(R.id.leave_circle).setVisible(true);
            } else if (!me.getPermission().equals(Permission.user) &&
                    !member.getPermission().equals(Permission.owner)) {
                optionsMenu.findItem(R.id.remove).setVisible(true);
            }
        }
        else {
            Vehicle vehicle = application.getMemberVehicle(member);
            // For a vehicle, a plain user sees remove only if they own the vehicle; members with
            // any other permission always see it.
            if (me.getPermission().equals(Permission.user) && !vehicle.getOwnerId().equals(application.getCurrentUserId())) {
                return;
            }
            optionsMenu.findItem(R.id.remove).setVisible(true);
        }
    }

    private void initData() {
        if (loadMember()) {
            loadCircle();
            bindHeader();
            updateMenuItems();

            // A registered key means the cache was filled earlier, so the first page is drawn
            // without a network call.
            if (KeyRegistry.getInstance().isRegistered(activity)) {
                showLoading();
                reloadActivities();
            } else {
                fetchActivities();
            }
        }
    }

    private void reloadActivities() {
        loadActivities();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes member from the application store on every resume; if it is no longer there,
        // the screen finishes.
        loadMember();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_member, menu);
        updateMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.remove:
                showRemoveDialog();
                break;
            case R.id.leave_circle:
                showLeaveDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.call) void onCallClick() {
        if (member.isUserMember()) {
            User user = application.getMemberUser(member);
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.getPhone()));
            startActivity(intent);
        }
    }

    @OnClick(R.id.history) void onLocationHistoryClick() {
        Intent intent =new Intent(this, LocationHistoryActivity.class);
        intent.putExtra("MEMBER_ID", member.getId());
        startActivity(intent);
    }

    /**
     * Serves the next page from the cache when the cache holds more than is shown. Otherwise it
     * asks the server for activities older than the last cached one.
     */
    @OnClick(R.id.show_more) void onShowMoreButtonClick() {
        showLoading();
        List<Activity> activities = application.getMemberActivities(member);
        if (activities.size() > this.activities.size()) {
            // Example: with 20 shown and 35 cached, end is 40, clamped to 35. Entries 20–34 are
            // added, and the 15-entry batch hides the button.
            int end = this.activities.size() + 20;
            end = end > activities.size() ? activities.size() : end;
            activities = activities.subList(this.activities.size(), end);
            this.activities.addAll(activities);
            addActivityViews(activities);
            finishLoading(activities);
        }
        else {
            // Null is passed when the cache is empty.
            Activity oldestActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            apiClient.getCircleService()
                    .getMemberActivities(member, oldestActivity)
                    .done(new DoneCallback<List<Activity>>() {
                        @Override
                        public void onDone(List<Activity> activities) {
                            // Fetched entries are added to the application cache as well as to the
                            // shown list and the feed.
                            application.addMemberActivities(member, activities);
                            MemberActivity.this.activities.addAll(activities);
                            addActivityViews(activities);
                            finishLoading(activities);
                        }
                    })
                    .fail(new FailCallback<APIException>() {
                        @Override
                        public void onFail(APIException exception) {
                            Log.e(TAG, "Error loading member activities", exception);

                            // premium.required opens the premium screen and limitReached ends
                            // paging with no message; any other key shows an error. In every case
                            // finishLoading(null) hides the button.
                            if ("premium.required".equals(exception.getKey())) {
                                Intent intent = new Intent(activity, PremiumActivity.class);
                                startActivity(intent);
                            } else if (!"member.activities.limitReached".equals(exception.getKey())) {
                                UiUtils.showError(
                                        rootView,
                                        exception,
                                        getString(R.string.activity_member_message_error_loading_member_activities));
                            }
                            finishLoading(null);
                        }
                    });
        }
    }

    private void showRemoveDialog() {
        // Both lookups run before the member type is checked; only the one matching isUserMember
        // supplies the name in the message.
        User user = application.getMemberUser(member);
        Vehicle vehicle = application.getMemberVehicle(member);

        String title = getString(R.string.dialog_remove_member_title);
        String message = getString(R.string.dialog_remove_member_message,
                member.isUserMember() ? user.getFirstName() : vehicle.getName());

        ActionDialog dialog = new ActionDialog(this, title, message);
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeMember();
            }
        });
        dialog.show();
    }

    private void showLeaveDialog() {
        String title = getString(R.string.dialog_leave_circle_title);
        // The message names application.getCurrentCircle(), which is also the circle that
        // leaveCircle leaves, rather than the circle field loaded for this member.
        String message = getString(R.string.dialog_leave_circle_message, application.getCurrentCircle().getName());

        ActionDialog dialog = new ActionDialog(this, title, message);
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                leaveCircle();
            }
        });
        dialog.show();
    }

    /**
     * On success the member is dropped from the application store and the screen closes. The
     * progress dialog is keyed by TAG, so the PROCESSED state dismisses the same dialog that
     * PENDING showed.
     */
    private void removeMember() {
        apiClient.getCircleService()
                .removeMember(member)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        application.removeMember(member);
                        MemberActivity.this.finish();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error removing member", exception);
                        UiUtils.showError(
                                rootView,
                                exception,
                                getString(R.string.message_error_removing_member_from_the_circle));
                    }
                })
                .progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState taskState) {
                        if (TaskState.PENDING.equals(taskState)) {
                            UiUtils.showProgressDialog(TAG, activity, R.string.dialog_removing_member);
                        } else if (TaskState.PROCESSED.equals(taskState)) {
                            UiUtils.dismissProgressDialog(TAG);
                        }
                    }
                });
    }

    private void leaveCircle() {
        apiClient.getCircleService()
                .leave(application.getCurrentCircle())
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        application.removeMember(member);
                        // Result code 101 goes back to whichever screen started this one for a
                        // result.
                        setResult(101);
                        MemberActivity.this.finish();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error leaving circle", exception);
                        UiUtils.showError(
                                rootView,
                                exception,
                                getString(R.string.message_error_leaving_the_circle));
                    }
                })
                .progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState taskState) {
                        if (TaskState.PENDING.equals(taskState)) {
                            UiUtils.showProgressDialog(TAG, activity, R.string.dialog_leaving_circle);
                        } else if (TaskState.PROCESSED.equals(taskState)) {
                            UiUtils.dismissProgressDialog(TAG);
                        }
                    }
                });
    }

    /**
     * Hides show-more while loading so it cannot start a second load meanwhile; finishLoading
     * decides whether it comes back.
     */
    private void showLoading() {
        progressView.setVisibility(View.VISIBLE);
        showMoreButton.setVisibility(View.GONE);

        UiUtils.showProgress(this);
    }

    /**
     * The button returns only for a batch of 20 or more. A null batch from a failure, or a short
     * batch such as 12 entries, hides it.
     */
    private void finishLoading(List<Activity> activities) {
        UiUtils.hideProgress(this);

        progressView.setVisibility(View.GONE);
        if (activities == null) {
            showMoreButton.setVisibility(View.GONE);
        }
        else if (activities.size() < 20) {
            showMoreButton.setVisibility(View.GONE);
        }
        else {
            showMoreButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Appends views for the given activities, continuing the month and day groups left open by the
     * previous call, so batches must arrive in display order. Only the month and day-of-month
     * fields are compared.
     */
    private void addActivityViews(List<Activity> activities) {
        Calendar c;
        for (Activity activity : activities) {
            c = Calendar.getInstance();
            c.setTime(activity.getOccurrenceDate());

            // A month card is created for the first activity ever shown and whenever its month
            // differs from the last day group's. calendar is not updated here, so the day check
            // below also sees the change and opens a new day group.
            if (monthlyActivityHolder == null || c.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
                monthlyActivityHolder = new MonthlyActivityHolder((ViewGroup)
                        getLayoutInflater().inflate(R.layout.item_monthly_user_activity, activitiesLayout, false));
                monthlyActivityHolder.bindActivity(activity);
                activitiesLayout.addView(monthlyActivityHolder.getRoot());
            }

            // Example: entries on 5 Mar, 5 Mar, 4 Mar and 28 Feb give one March card with day
            // groups for the 5th (two rows) and the 4th, then a February card with a day group for
            // the 28th.
            boolean newDay = false;
            // The day of month and the month are compared, and calendar moves forward only when a
            // new day group starts.
            if (this.dailyActivityHolder == null || c.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH)
                    || c.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
                calendar.setTime(c.getTime());
                this.dailyActivityHolder = new DailyActivityHolder((ViewGroup)
                        getLayoutInflater().inflate(R.layout.item_daily_user_activity, monthlyActivityHolder.getRoot(), false));
                this.dailyActivityHolder.bindActivity(activity);
                monthlyActivityHolder.getDailyActivitiesLayout().addView(this.dailyActivityHolder.getParent());
                newDay = true;
            }

            MemberActivityHolder memberActivityHolder =
                    new MemberActivityHolder(this.activity, getLayoutInflater().inflate(R.layout.item_member_activity, this.dailyActivityHolder.getParent(), false), member, activity);
            // bind receives true only for the first row of each day group.
            memberActivityHolder.bind(newDay);
            this.dailyActivityHolder.getActivitiesLayout().addView(memberActivityHolder.getView());
        }
    }

    /**
     * First load from the view service. The result is stored as the member's cached activities,
     * this screen is registered in KeyRegistry so later visits use the cache, and the first page
     * is drawn through reloadActivities. On failure the progress is hidden and no show-more button
     * appears.
     */
    private void fetchActivities() {
        showLoading();
        apiClient.getViewService()
                .getMemberActivities(member)
                .done(new DoneCallback<List<Activity>>() {
                    @Override
                    public void onDone(List<Activity> activities) {
                        application.setMemberActivities(member, activities);
                        KeyRegistry.getInstance().register(MemberActivity.this);

                        reloadActivities();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error loading member activities", exception);
                        UiUtils.showError(
                                rootView,
                                exception,
                                getString(R.string.activity_member_message_error_loading_member_activities));

                        finishLoading(null);
                    }
                });
    }
}
