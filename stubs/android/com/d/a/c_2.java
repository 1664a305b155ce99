// Stand-in for TapTargetView's TapTarget (support-library era; the registry serves only the androidx
// releases) under its obfuscated name: what one first-time hint points at and says, with its look
// (kept; the stand-in sequence shows the words only).
package com.d.a;

import android.graphics.Rect;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class c_2 {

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

    private c_2(CharSequence title, CharSequence description) {
        this.title = title;
        this.description = description;
    }

    /** forToolbarNavigationIcon */
    public static c_2 a(Toolbar toolbar, CharSequence title, CharSequence description) {
        c_2 target = new c_2(title, description);
        target.toolbar = toolbar;
        return target;
    }

    /** forToolbarMenuItem */
    public static c_2 a(Toolbar toolbar, int menuItemId, CharSequence title, CharSequence description) {
        c_2 target = a(toolbar, title, description);
        target.menuItemId = menuItemId;
        return target;
    }

    /** forBounds */
    public static c_2 a(Rect bounds, CharSequence title, CharSequence description) {
        c_2 target = new c_2(title, description);
        target.bounds = bounds;
        return target;
    }

    /** forView */
    public static c_2 a(View view, CharSequence title, CharSequence description) {
        c_2 target = new c_2(title, description);
        target.view = view;
        return target;
    }

    /** transparentTarget */
    public c_2 a(boolean transparent) {
        transparentTarget = transparent;
        return this;
    }

    /** targetRadius, in dp */
    public c_2 a(int radius) {
        targetRadius = radius;
        return this;
    }

    /** cancelable */
    public c_2 b(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** tintTarget */
    public c_2 c(boolean tint) {
        tintTarget = tint;
        return this;
    }
}
