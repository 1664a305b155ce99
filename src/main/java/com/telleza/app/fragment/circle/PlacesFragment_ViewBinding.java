/*
 * Connects PlacesFragment to its inflated layout. The constructor finds each required view by id,
 * assigns it to the fragment's fields, and routes clicks on the empty-state view and the add
 * button to the fragment's handlers through debounced listeners. unbind clears those fields and
 * listeners and can run only once. The binding keeps its own references to the two clickable views
 * so their listeners can still be removed after the fragment's fields are nulled.
 */
package com.telleza.app.fragment.circle;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class PlacesFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; the null left behind marks the binding as cleared.
   */
  private PlacesFragment target;

  private View viewNoPlaces;

  private View viewAddPlace;

  public PlacesFragment_ViewBinding(final PlacesFragment target, View source) {
    this.target = target;

    View view;
    // A missing id or a wrong view type makes the lookup throw with the field's name, so the
    // layout must define all of these ids.
    target.refreshLayoutEmpty = Utils.findRequiredViewAsType(source, R.id.refresh_layout_empty, "field 'refreshLayoutEmpty'", SwipeRefreshLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.placesView = Utils.findRequiredViewAsType(source, R.id.places, "field 'placesView'", RecyclerView.class);
    // The empty view is stored as a plain View, so unlike the button below it needs no cast.
    view = Utils.findRequiredView(source, R.id.no_places, "field 'noPlacesView' and method 'onNoPlacesClick'");
    target.noPlacesView = view;
    viewNoPlaces = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNoPlacesClick();
      }
    });
    target.noPlacesHint = Utils.findRequiredViewAsType(source, R.id.no_places_hint, "field 'noPlacesHint'", TextView.class);
    // The button is fetched untyped to attach its listener, then cast to the design library's
    // button type for the field.
    view = Utils.findRequiredView(source, R.id.add_place, "field 'addPlaceButton' and method 'onNewPlaceClick'");
    target.addPlaceButton = Utils.castView(view, R.id.add_place, "field 'addPlaceButton'", FloatingActionButton.class);
    viewAddPlace = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNewPlaceClick();
      }
    });
  }

  @Override
  public void unbind() {
    PlacesFragment target = this.target;
    // A second call throws, because the target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayoutEmpty = null;
    target.refreshLayout = null;
    target.coordinatorLayout = null;
    target.placesView = null;
    target.noPlacesView = null;
    target.noPlacesHint = null;
    target.addPlaceButton = null;

    // Removing the listeners drops the views' references to the fragment.
    viewNoPlaces.setOnClickListener(null);
    viewNoPlaces = null;
    viewAddPlace.setOnClickListener(null);
    viewAddPlace = null;
  }
}
