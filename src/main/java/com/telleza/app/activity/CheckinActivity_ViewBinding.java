/*
 * Binds CheckinActivity's view fields and click handlers from a root view. The constructor finds
 * each required view by id, casts it where a typed field needs it, and assigns it to the
 * activity's package-visible fields. It attaches debounced click listeners to the checkin and
 * infos views, which call onCheckinClick and onPlaceInformationClick. The two clickable views are
 * kept so unbind can detach their listeners. unbind nulls every field and listener; a second call
 * throws IllegalStateException.
 */
package com.telleza.app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;
import com.rey.material.widget.ProgressView;

public class CheckinActivity_ViewBinding implements Unbinder {
    private CheckinActivity activity;
    /**
     * Kept only so unbind can remove the click listeners from these two views.
     */
    private View checkinView;
    private View infoView;

    public CheckinActivity_ViewBinding(CheckinActivity activity, View view) {
        this.activity = activity;

        // The description string names the field or method that needed the view, and Butter Knife
        // puts it in the error it throws when the id is not found.
        activity.rootView = Utils.findRequiredView(view, R.id.root, "field 'rootView'");
        activity.avatarView = Utils.findRequiredViewAsType(view, R.id.avatar, "field 'avatarView'", ImageView.class);
        activity.placeInformationView = Utils.findRequiredView(view, R.id.place_information, "field 'placeInformationView'");
        activity.placeNameView = Utils.findRequiredViewAsType(view, R.id.place_name, "field 'placeNameView'", TextView.class);
        activity.addressView = Utils.findRequiredViewAsType(view, R.id.address, "field 'addressView'", TextView.class);
        activity.retryAddressView = Utils.findRequiredView(view, R.id.retry_address, "field 'retryAddressView'");
        activity.progressView = Utils.findRequiredViewAsType(view, R.id.progress_view, "field 'progressView'", ProgressView.class);
        // One lookup serves both the checkinButton field and the onCheckinClick handler, so the
        // description names both.
        View checkin = Utils.findRequiredView(view, R.id.checkin, "field 'checkinButton' and method 'onCheckinClick'");
        activity.checkinButton = Utils.castView(checkin, R.id.checkin, "field 'checkinButton'", Button.class);
        checkinView = checkin;
        // The debouncing listener drops rapid repeat clicks, so a double tap starts at most one
        // check-in request.
        checkin.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                activity.onCheckinClick();
            }
        });
        View infos = Utils.findRequiredView(view, R.id.infos, "method 'onPlaceInformationClick'");
        infoView = infos;
        infos.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                activity.onPlaceInformationClick();
            }
        });
    }

    @Override
    public void unbind() {
        // Reads the activity into a local and nulls the field first, so a second unbind reaches
        // the throw.
        CheckinActivity activity = this.activity;
        if(activity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.activity = null;

        activity.rootView = null;
        activity.avatarView = null;
        activity.placeInformationView = null;
        activity.placeNameView = null;
        activity.addressView = null;
        activity.retryAddressView = null;
        activity.progressView = null;
        activity.checkinButton = null;
        checkinView.setOnClickListener(null);
        checkinView = null;
        infoView.setOnClickListener(null);
        infoView = null;
    }
}
