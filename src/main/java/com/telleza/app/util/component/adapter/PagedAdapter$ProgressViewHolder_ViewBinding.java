/*
 * Binds the progressView field of PagedAdapter.ProgressViewHolder to the R.id.progress_view view,
 * and fails if that view is missing or of another type. unbind nulls the field and may run only
 * once; a second call throws.
 */
package com.telleza.app.util.component.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;
import com.rey.material.widget.ProgressView;

public class PagedAdapter$ProgressViewHolder_ViewBinding implements Unbinder {
  private PagedAdapter.ProgressViewHolder target;

  public PagedAdapter$ProgressViewHolder_ViewBinding(PagedAdapter.ProgressViewHolder target, View source) {
    this.target = target;

    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressView.class);
  }

  @Override
  public void unbind() {
    PagedAdapter.ProgressViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressView = null;
  }
}
