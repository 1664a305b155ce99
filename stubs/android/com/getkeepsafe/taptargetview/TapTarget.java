// Stand-in for TapTargetView's TapTarget (support-library era; the registry serves only the androidx
// releases): what one first-time hint points at and says, with its look
// (kept; the stand-in sequence shows the words only).
package com.getkeepsafe.taptargetview;

import android.graphics.Rect;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class TapTarget {

    final CharSequence title;
    final CharSequence description;
    private View view;
    private Toolbar toolbar;
    private int menuItemId;
    private Rect bounds;
    private boolean transparentTarget;
    private int targetRadius = 44;
    private boolean cancelable = true;
    private boolean tintTarget = true;

    /**
     * A null title is accepted here; the library's TapTarget throws IllegalArgumentException for
     * one.
     */
    private TapTarget(CharSequence title, CharSequence description) {
        this.title = title;
        this.description = description;
    }

    public static TapTarget forToolbarNavigationIcon(Toolbar toolbar, CharSequence title, CharSequence description) {
        TapTarget target = new TapTarget(title, description);
        target.toolbar = toolbar;
        return target;
    }

    public static TapTarget forToolbarMenuItem(Toolbar toolbar, int menuItemId, CharSequence title, CharSequence description) {
        TapTarget target = forToolbarNavigationIcon(toolbar, title, description);
        target.menuItemId = menuItemId;
        return target;
    }

    public static TapTarget forBounds(Rect bounds, CharSequence title, CharSequence description) {
        TapTarget target = new TapTarget(title, description);
        target.bounds = bounds;
        return target;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        TapTarget target = new TapTarget(title, description);
        target.view = view;
        return target;
    }

    public TapTarget transparentTarget(boolean transparent) {
        transparentTarget = transparent;
        return this;
    }

    /** in dp */
    public TapTarget targetRadius(int radius) {
        targetRadius = radius;
        return this;
    }

    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TapTarget tintTarget(boolean tint) {
        tintTarget = tint;
        return this;
    }
}
