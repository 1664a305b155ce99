/*
 * Shows one circle in four tabs after filling the app's cache for it. onCreate resolves the circle
 * from the cache and makes it current, then loadCircleView fetches the circle view. Only when that
 * request settles, either way, does setupTabs attach the pager, so the tab fragments read data
 * already stored. The options menu offers to clear the chat: this calls the server, empties the
 * cached messages and makes the pager rebuild the chat tab. The application and apiClient fields
 * used throughout are inherited.
 */
package com.telleza.app.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.view.CircleView;
import com.telleza.api.model.view.MembersViewItem;
import com.telleza.api.model.view.PlacesViewItem;
import com.telleza.api.task.TaskState;
import com.telleza.app.fragment.circle.ChatFragment;
import com.telleza.app.fragment.circle.MapFragment;
import com.telleza.app.fragment.circle.MembersFragment;
import com.telleza.app.fragment.circle.PlacesFragment;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.dialog.ActionDialog;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

/**
 * Screen of one circle: members, places, chat and map tabs. It expects a "CIRCLE_ID" extra, makes
 * that circle the current one for the tabs, and opens the tab given by "VIEW_TAB" (1 places, 2
 * chat, 3 map, anything else members). The other extras (ACTIVITY, POSITIONS) stay in the intent
 * for the map tab.
 */
public class CircleActivity extends SubscriptionActivity {

    private static final String TAG = CircleActivity.class.getSimpleName();

    /**
     * Anchor for the error messages shown by UiUtils.showError.
     */
    private View rootView;
    /**
     * Built in onCreate before the load starts, attached to the pager only in setupTabs, and
     * notified again by clearChat.
     */
    private CirclePagerAdapter pagerAdapter;

    private Circle circle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle);
        rootView = ButterKnife.findById(this, R.id.root);
        UiUtils.setupToolbarBack(this);

        // Without the extra the id is -1. When no circle comes back the screen closes, and the
        // return stops onCreate, since finish does not end it.
        circle = application.getCircle(getIntent().getLongExtra("CIRCLE_ID", -1));
        if (circle == null) {
            finish();
            return;
        }
        application.setCurrentCircle(circle);
        setTitle(circle.getName());

        pagerAdapter = new CirclePagerAdapter(getSupportFragmentManager());
        loadCircleView();
    }

    private void setupTabs() {
        ViewPager pager = ButterKnife.findById(this, R.id.pager);
        TabLayout tabs = ButterKnife.findById(this, R.id.tabs);

        // setupWithViewPager takes its tab labels from getPageTitle.
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);

        int viewTab = getIntent().getIntExtra("VIEW_TAB", 0);
        // Example: VIEW_TAB 2 opens chat; a missing extra (default 0), 4 or -1 falls back to
        // members at position 0.
        pager.setCurrentItem(viewTab >= 1 && viewTab <= 3 ? viewTab : 0);
    }

    /**
     * Caches the circle's members, places and first chat page. The tabs are made once this has
     * settled, so they read a filled cache; after an error they show what was cached before.
     */
    private void loadCircleView() {
        // The progress indicator shown here is hidden only in the always callback.
        UiUtils.showProgress(this);
        apiClient.getViewService()
                .getCircleView(circle)
                .done(new DoneCallback<CircleView>() {
                    @Override
                    public void onDone(CircleView circleView) {
                        // Each item is either a user or a vehicle entry. A non-null user decides
                        // which cache gets the positions, and the member and its last activity are
                        // stored either way.
                        for (MembersViewItem item : circleView.getMembersView()) {
                            if (item.getUser() != null) {
                                application.putUser(item.getUser());
                                application.setUserPositions(item.getUser(), item.getPositions());
                            } else {
                                application.putVehicle(item.getVehicle());
                                application.setVehiclePositions(item.getVehicle(), item.getPositions());
                            }
                            application.putMember(item.getMember());
                            application.setMemberActivity(item.getMember(), item.getActivity());
                        }

                        // The ids of the members inside each place are stored against that place,
                        // after the place itself.
                        for (PlacesViewItem item : circleView.getPlacesView()) {
                            application.putPlace(item.getPlace());
                            application.setPlaceMemberIds(item.getPlace(), item.getMembersWithin());
                        }

                        // Stores the chat part of the reply as this circle's messages, which the
                        // chat tab reads.
                        application.setCircleChatMessages(circle, circleView.getChatView());
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error loading circle", exception);
                        // The error shows on rootView, and the tabs are still built by the always
                        // callback.
                        UiUtils.showError(rootView, exception, getString(R.string.activity_circle_message_error_loading_circle));
                    }
                })
                .always(new AlwaysCallback<CircleView, APIException>() {
                    @Override
                    public void onAlways(Promise.State state, CircleView circleView, APIException exception) {
                        // Runs after done or fail, so the progress hides and the tabs appear on
                        // success and on error alike.
                        UiUtils.hideProgress(CircleActivity.this);
                        setupTabs();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_circle_screens, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only owners and admins may clear the chat, as only they may remove other members' messages.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A null member hides the item, as does the user permission; every other permission shows
        // it.
        Member member = application.getCurrentUserMember(circle);
        menu.findItem(R.id.clear_chat).setVisible(member != null && !member.getPermission().equals(Permission.user));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_chat) {
            // Nothing is sent until the dialog's positive button calls clearChat.
            ActionDialog dialog = new ActionDialog(this,
                    getString(R.string.activity_circle_dialog_clear_chat_title),
                    getString(R.string.activity_circle_dialog_clear_chat_message));
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    clearChat();
                }
            });
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void clearChat() {
        // On success the cached messages are cleared first, so the chat tab that
        // notifyDataSetChanged rebuilds loads an empty list.
        apiClient.getCircleService()
                .clearChat(circle)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        application.clearChatMessages(circle);
                        pagerAdapter.notifyDataSetChanged();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error clearing chat", exception);
                        // On failure the cached messages and the tabs stay as they were.
                        UiUtils.showError(rootView, exception, getString(R.string.activity_circle_message_error_clearing_chat));
                    }
                })
                .progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState state) {
                        // PENDING shows a dialog keyed by TAG, and PROCESSED dismisses the dialog
                        // with that key.
                        if (TaskState.PENDING.equals(state)) {
                            UiUtils.showProgressDialog(TAG, CircleActivity.this, R.string.activity_circle_dialog_clearing_chat);
                        } else if (TaskState.PROCESSED.equals(state)) {
                            UiUtils.dismissProgressDialog(TAG);
                        }
                    }
                });
    }

    /**
     * Tabs in VIEW_TAB order. notifyDataSetChanged detaches and re-attaches the chat tab, so it
     * reloads from the cache in its onResume.
     */
    private class CirclePagerAdapter extends FragmentPagerAdapter {

        CirclePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions must match setupTabs' VIEW_TAB range of 1 to 3 and getPageTitle below; any
            // other position, including 0, is the members tab.
            switch (position) {
                case 1:
                    return new PlacesFragment();
                case 2:
                    return new ChatFragment();
                case 3:
                    return new MapFragment();
                default:
                    return new MembersFragment();
            }
        }

        @Override
        public int getCount() {
            // Four tabs, at positions 0 to 3.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return getString(R.string.activity_circle_tab_places);
                case 2:
                    return getString(R.string.activity_circle_tab_chat);
                case 3:
                    return getString(R.string.activity_circle_tab_map);
                default:
                    return getString(R.string.activity_circle_tab_members);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // The other tabs report POSITION_UNCHANGED and keep their views when the set changes.
            return object instanceof ChatFragment ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
        }
    }
}
