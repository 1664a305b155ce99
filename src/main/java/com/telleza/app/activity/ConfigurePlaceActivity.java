/*
 * Lists the members of a place's circle, and binds each row to a MemberNotificationsHolder for
 * that member and place. The place comes from the cache by id, and the members come from the cache
 * of the place's own circle.
 */
package com.telleza.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.app.adapter.MemberNotificationsHolder;
import com.telleza.app.util.UiUtils;

/**
 * Alert settings of the place given by the "PLACE_ID" extra: one row per circle member with
 * switches for its arrive and leave notifications, stored as the user flips them.
 */
public class ConfigurePlaceActivity extends SubscriptionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_place);
        UiUtils.setupToolbarBack(this);

        // Without the extra the id is -1. A null place closes the screen, and the return stops
        // onCreate, since finish does not.
        Place place = application.getPlace(getIntent().getLongExtra("PLACE_ID", -1));
        if (place == null) {
            finish();
            return;
        }
        setTitle(place.getName());

        LinearLayout membersLayout = ButterKnife.findById(this, R.id.members);
        for (Member member : application.getCircleMembers(application.getCircle(place.getCircleId()))) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params;
            // addView attaches it below.
            View view = getLayoutInflater().inflate(R.layout.item_member_notifications_screens, membersLayout, false);
            new MemberNotificationsHolder(this, view, member, place).bind();
            membersLayout.addView(view);
        }
    }
}
