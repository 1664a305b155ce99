package com.telleza.app.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.Place;
import com.telleza.app.adapter.MembersAvatarsAdapter;
import com.telleza.app.adapter.PlaceActivityHolder;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.UiUtils;

import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Details of the place given by the "PLACE_ID" extra: the members inside it and its activities,
 * twenty at a time.
 */
public class PlaceActivity extends SubscriptionActivity {

    private static final String TAG = PlaceActivity.class.getSimpleName();

    private View rootView;
    private LinearLayout activitiesLayout;
    private View showMoreButton;

    private Place place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        UiUtils.setupToolbarBack(this);

        place = application.getPlace(getIntent().getLongExtra("PLACE_ID", -1));
        if (place == null) {
            finish();
            return;
        }
        setTitle(place.getName());

        rootView = ButterKnife.findById(this, R.id.root);
        activitiesLayout = ButterKnife.findById(this, R.id.activities);
        showMoreButton = ButterKnife.findById(this, R.id.show_more);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchMoreActivities();
            }
        });

        AvatarLoader.loadPlaceAvatar(place, (ImageView) ButterKnife.findById(this, R.id.avatar));

        RecyclerView membersView = ButterKnife.findById(this, R.id.members);
        membersView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        membersView.setAdapter(new MembersAvatarsAdapter(this, place));

        fetchActivities();
    }

    private void fetchActivities() {
        apiClient.getViewService()
                .getPlaceActivities(place)
                .done(new DoneCallback<List<Activity>>() {
                    @Override
                    public void onDone(List<Activity> activities) {
                        application.setPlaceActivities(place, activities);
                        addActivityViews(activities);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        onFetchError(exception);
                    }
                });
    }

    /**
     * The oldest cached activity is the cursor for the next page.
     */
    private void fetchMoreActivities() {
        List<Activity> activities = application.getPlaceActivities(place);
        Activity oldestActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        apiClient.getCircleService()
                .getPlaceActivities(place, oldestActivity)
                .done(new DoneCallback<List<Activity>>() {
                    @Override
                    public void onDone(List<Activity> activities) {
                        application.addPlaceActivities(place, activities);
                        addActivityViews(activities);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        onFetchError(exception);
                    }
                });
    }

    private void onFetchError(APIException exception) {
        Log.e(TAG, "Error loading place activities", exception);
        UiUtils.showError(rootView, exception, getString(R.string.activity_place_message_error_loading_activities));
        showMoreButton.setVisibility(View.GONE);
    }

    /**
     * A full page of 20 keeps "show more" visible; a shorter page hides it.
     */
    private void addActivityViews(List<Activity> activities) {
        for (int i = 0; i < activities.size(); i++) {
            PlaceActivityHolder holder = new PlaceActivityHolder(this,
                    getLayoutInflater().inflate(R.layout.item_place_activity_screens, activitiesLayout, false), activities.get(i));
            holder.display(i == activities.size() - 1);
            activitiesLayout.addView(holder.getView());
        }
        showMoreButton.setVisibility(activities.size() < 20 ? View.GONE : View.VISIBLE);
    }
}
