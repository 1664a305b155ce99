/*
 * Collects first-run hints (TapTargets) for toolbar icons and views and plays them as one
 * TapTargetSequence. Each add method builds a target only when its view can be found. enqueue
 * keeps a target only if its preference key has not yet been marked as shown, and marks the key at
 * once. showAll then plays the queued targets in the order they were added, and runAfterDelay
 * defers a caller's work by one second.
 */
package com.telleza.app.util.component;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.telleza.app.util.AppPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShowcaseQueue {

    private Activity activity;
    /**
     * Insertion-ordered, so the sequence plays targets in the order they were added; each value is
     * the target's preference key.
     */
    private Map<TapTarget, String> pendingTargets;

    public ShowcaseQueue(Activity activity) {
        this.activity = activity;
        this.pendingTargets = new LinkedHashMap<>();
    }

    public void addToolbarTarget(String preferenceKey, Toolbar toolbar, String title, String description) {
        TapTarget toolbarTarget = TapTarget.forToolbarNavigationIcon(toolbar, title, description)
                .tintTarget(true);
        enqueue(preferenceKey, toolbarTarget);
    }

    public void addToolbarItemTarget(String preferenceKey, Toolbar toolbar, int viewId, String title, String description) {
        // The lookup only decides whether to queue a hint; if the menu item's view is missing, no
        // hint is queued.
        View view = toolbar.findViewById(viewId);
        if (view != null) {
            TapTarget toolbarItemTarget = TapTarget.forToolbarMenuItem(toolbar, viewId, title, description)
                    .tintTarget(true);
            enqueue(preferenceKey, toolbarItemTarget);
        }
    }

    public void addViewTarget(String preferenceKey, View view, String title, String description) {
        // A null radius keeps the library's default target radius.
        addViewTargetWithRadius(preferenceKey, view, title, description, null);
    }

    public void addViewTargetWithRadius(String preferenceKey, View view, String title, String description, Integer radius) {
        addViewTargetFull(preferenceKey, view, title, description, false, radius);
    }

    public void addViewTargetFull(String preferenceKey, View view, String title, String description, boolean alwaysRectangle, Integer radius) {
        if (view != null) {
            TapTarget viewTarget;
            if (alwaysRectangle) {
                int[] viewLocation = new int[2];
                // The screen position is read now, so the view must already be laid out; later
                // moves or resizes are not followed.
                view.getLocationOnScreen(viewLocation);
                Rect viewRect = new Rect(viewLocation[0], viewLocation[1],
                        viewLocation[0] + view.getWidth(), viewLocation[1] + view.getHeight());
                viewTarget = TapTarget.forBounds(viewRect, title, description);
                // A transparent target leaves the view itself visible inside the highlighted
                // bounds.
                viewTarget.transparentTarget(true);
            }
            else {
                viewTarget = TapTarget.forView(view, title, description);
            }
            if (radius != null) {
                viewTarget.targetRadius(radius.intValue());
            }
            // View targets are not tinted, while the toolbar targets above are.
            enqueue(preferenceKey, viewTarget.tintTarget(false));
        }
    }

    public void addChildViewTarget(String preferenceKey, View parentView, int viewId, String title, String description) {
        if (parentView != null) {
            // A null parent or a missing child simply skips the hint.
            View view = parentView.findViewById(viewId);
            if (view != null) {
                TapTarget viewTarget = TapTarget.forView(view, title, description)
                        .tintTarget(false);
                enqueue(preferenceKey, viewTarget);
            }
        }
    }

    private void enqueue(String preferenceKey, TapTarget viewTarget) {
        // Each queued hint must be tapped to advance, because tapping outside it does not dismiss
        // it.
        viewTarget.cancelable(false);
        // If the key is already marked as shown, the target is dropped, so each hint appears at
        // most once per stored preference.
        if (!AppPreferences.isShowcaseDisplayed(activity, preferenceKey)) {
            pendingTargets.put(viewTarget, preferenceKey);
            // The key is marked when the target is queued, not when it is displayed, so a hint
            // that is queued but never played by showAll still counts as shown.
            AppPreferences.markShowcaseDisplayed(activity, pendingTargets.get(viewTarget));
        }
    }

    public void showAll() {
        // An empty queue starts nothing. The queue is not cleared afterwards, so a second call
        // replays the same targets.
        if (!pendingTargets.isEmpty()) {
            new TapTargetSequence(activity)
                    .targets(pendingTargets.keySet().toArray(new TapTarget[pendingTargets.size()]))
                    .start();
        }
    }

    public void runAfterDelay(Runnable runnable) {
        // The Handler binds to the calling thread's looper, so the runnable runs on that thread
        // after 1000 ms.
        new Handler().postDelayed(runnable, 1000);
    }

}
