/*
 * Wraps a map view together with a PlaceSelectionView overlay, and keeps the overlay's circle in
 * step with pinch and double-tap zooms. Every touch that passes through the layout is fed to a
 * scale detector and a gesture detector. Their listeners ask the overlay to recompute its radius
 * in pixels, while the touch itself still goes on to the map.
 */
package com.telleza.app.util.component;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

public class PlaceSelectionLayout extends RelativeLayout {

    private PlaceSelectionView placeSelectionView;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PlaceSelectionLayout(Context context, View mapView) {
        super(context);
        placeSelectionView = new PlaceSelectionView(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new DoubleTapListener());
        // The map is added before the overlay, so the circle is drawn above it.
        addView(mapView);
        addView(getPlaceSelectionView());
    }

    PlaceSelectionView getPlaceSelectionView() {
        return placeSelectionView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both detectors only observe here. Returning the superclass result leaves the events
        // unintercepted, so children such as the map keep receiving them.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Called on each scale step, so the circle is resized while the pinch is still in
            // progress.
            placeSelectionView.updateRadiusPixels();
            return true;
        }
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true reports the down event as handled to the detector; nothing else is
            // done with it.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap zooms the map by default, so the pixel radius is recomputed; the
            // fragment's onCameraIdle recomputes it again once the camera settles.
            placeSelectionView.updateRadiusPixels();
            return true;
        }
    }
}
