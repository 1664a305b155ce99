/*
 * Looks up the avatar, title, occurrence date and divider views in an activity row and assigns
 * them to a CircleActivityHolder, throwing an exception if any of them is missing. unbind sets all
 * four fields and the stored target to null, so a second call throws IllegalStateException.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class CircleActivityHolder_ViewBinding implements Unbinder {
  private CircleActivityHolder target;

  public CircleActivityHolder_ViewBinding(CircleActivityHolder target, View source) {
    this.target = target;

    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.occurrenceDateView = Utils.findRequiredViewAsType(source, R.id.occurrence_date, "field 'occurrenceDateView'", TextView.class);
    // Looked up as a plain View with no type check, since the holder only changes its visibility.
    target.dividerView = Utils.findRequiredView(source, R.id.divider, "field 'dividerView'");
  }

  @Override
  public void unbind() {
    CircleActivityHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarView = null;
    target.titleView = null;
    target.occurrenceDateView = null;
    target.dividerView = null;
  }
}
