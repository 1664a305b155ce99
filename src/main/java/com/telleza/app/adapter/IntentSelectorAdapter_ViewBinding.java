/*
 * Points the icon and title fields of an IntentSelectorAdapter at views in a row, and clears them
 * on unbind.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class IntentSelectorAdapter_ViewBinding implements Unbinder {
  private IntentSelectorAdapter target;

  public IntentSelectorAdapter_ViewBinding(IntentSelectorAdapter target, View source) {
    this.target = target;

    target.iconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'iconView'", ImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
  }

  @Override
  public void unbind() {
    IntentSelectorAdapter target = this.target;
    // A repeated unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iconView = null;
    target.titleView = null;
  }
}
