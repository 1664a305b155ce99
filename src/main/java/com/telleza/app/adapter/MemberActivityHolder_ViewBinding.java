/*
 * Connects a MemberActivityHolder to its row. The constructor finds each required child view by id
 * and stores it in the holder's fields, throwing if an id is missing or, for the TextViews, has
 * another type. unbind() clears those fields and the target, so a second call throws
 * IllegalStateException.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class MemberActivityHolder_ViewBinding implements Unbinder {
  private MemberActivityHolder target;

  public MemberActivityHolder_ViewBinding(MemberActivityHolder target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.descriptionView = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionView'", TextView.class);
    target.timeView = Utils.findRequiredViewAsType(source, R.id.time, "field 'timeView'", TextView.class);
    target.detailsView = Utils.findRequiredView(source, R.id.details, "field 'detailsView'");
    target.dividerView = Utils.findRequiredView(source, R.id.divider, "field 'dividerView'");
  }

  @Override
  public void unbind() {
    MemberActivityHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.titleView = null;
    target.descriptionView = null;
    target.timeView = null;
    target.detailsView = null;
    target.dividerView = null;
  }
}
