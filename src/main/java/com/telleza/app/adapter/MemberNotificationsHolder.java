/*
 * Shows one member's avatar and name with two switches for arrive and leave notifications about
 * that member at one place. bind() reads both switch states from AppPreferences, and each switch
 * click stores that switch's new checked state, keyed by member and place.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppPreferences;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;

public class MemberNotificationsHolder {

    @BindView(R.id.avatar) ImageView avatarView;
    @BindView(R.id.name) TextView nameView;
    @BindView(R.id.arrive_switch) SwitchCompat arriveSwitch;
    @BindView(R.id.leave_switch) SwitchCompat leaveSwitch;

    private Context context;
    private Member member;
    private Place place;

    public MemberNotificationsHolder(Context context, View view, Member member, Place place) {
        ButterKnife.bind(this, view);
        this.context = context;
        this.member = member;
        this.place = place;
    }

    public void bind() {
        TellezaApplication application = AppUtils.getApp(context);
        // getDimension returns pixels as a float, and the cast truncates, so 40.5 becomes 40.
        int size = (int) application.getResources().getDimension(R.dimen.avatar_micro);
        AvatarLoader.loadMemberAvatar(context, member, avatarView, size);
        nameView.setText(AppUtils.getMemberName(context, member));
        arriveSwitch.setChecked(AppPreferences.isArriveNotificationEnabled(context, member, place));
        leaveSwitch.setChecked(AppPreferences.isLeaveNotificationEnabled(context, member, place));
    }

    @OnClick(R.id.arrive_switch)
    void onArriveSwitchClick() {
        // A switch has already toggled when its click handler runs, so isChecked gives the state
        // the user now sees.
        AppPreferences.setArriveNotificationEnabled(context, member, place, arriveSwitch.isChecked());
    }

    @OnClick(R.id.leave_switch)
    void onLeaveSwitchClick() {
        AppPreferences.setLeaveNotificationEnabled(context, member, place, leaveSwitch.isChecked());
    }

}
