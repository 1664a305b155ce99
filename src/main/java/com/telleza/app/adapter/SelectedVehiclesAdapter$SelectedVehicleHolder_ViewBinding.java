/*
 * Connects a SelectedVehiclesAdapter.SelectedVehicleHolder's avatar, name and checkbox fields to
 * views in a vehicle row, and nulls them on unbind.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class SelectedVehiclesAdapter$SelectedVehicleHolder_ViewBinding implements Unbinder {
  private SelectedVehiclesAdapter.SelectedVehicleHolder target;

  public SelectedVehiclesAdapter$SelectedVehicleHolder_ViewBinding(SelectedVehiclesAdapter.SelectedVehicleHolder target,
      View source) {
    this.target = target;

    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
    // Each typed lookup throws if the id is absent or the view is not of the requested class, for
    // example if the view under the selected id were not a CheckBox.
    target.selectedCheckBox = Utils.findRequiredViewAsType(source, R.id.selected, "field 'selectedCheckBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    SelectedVehiclesAdapter.SelectedVehicleHolder target = this.target;
    // Unbinding a second time throws because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarView = null;
    target.nameView = null;
    target.selectedCheckBox = null;
  }
}
