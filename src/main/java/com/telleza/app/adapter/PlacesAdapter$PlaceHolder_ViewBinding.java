/*
 * Connects the nine view fields of a PlacesAdapter.PlaceHolder to views in an inflated place card,
 * and nulls them all on unbind. Each lookup fails at once if its id is absent, so a layout that
 * lacks any of these ids cannot be bound.
 */
package com.telleza.app.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class PlacesAdapter$PlaceHolder_ViewBinding implements Unbinder {
  private PlacesAdapter.PlaceHolder target;

  public PlacesAdapter$PlaceHolder_ViewBinding(PlacesAdapter.PlaceHolder target, View source) {
    this.target = target;

    // A typed lookup also fails when the view found is not of the requested class, for example a
    // view under the place id that is not a CardView.
    target.placeView = Utils.findRequiredViewAsType(source, R.id.place, "field 'placeView'", CardView.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
    // The status, color and members-status containers are taken as plain Views. PlacesAdapter only
    // changes their visibility and background tint.
    target.eventStatusView = Utils.findRequiredView(source, R.id.event_status, "field 'eventStatusView'");
    target.eventColorView = Utils.findRequiredView(source, R.id.event_color, "field 'eventColorView'");
    target.eventDateView = Utils.findRequiredViewAsType(source, R.id.date, "field 'eventDateView'", TextView.class);
    target.membersStatusView = Utils.findRequiredView(source, R.id.members_status, "field 'membersStatusView'");
    target.membersStatusTextView = Utils.findRequiredViewAsType(source, R.id.members_status_text, "field 'membersStatusTextView'", TextView.class);
    target.membersWithinPlaceView = Utils.findRequiredViewAsType(source, R.id.members_within_place_view, "field 'membersWithinPlaceView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    PlacesAdapter.PlaceHolder target = this.target;
    // The target is cleared before its fields, and a second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.placeView = null;
    target.avatarView = null;
    target.nameView = null;
    target.eventStatusView = null;
    target.eventColorView = null;
    target.eventDateView = null;
    target.membersStatusView = null;
    target.membersStatusTextView = null;
    target.membersWithinPlaceView = null;
  }
}
