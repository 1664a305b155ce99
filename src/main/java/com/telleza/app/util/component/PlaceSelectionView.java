/*
 * Overlay that turns a distance in meters into a circle drawn over a GoogleMap. updateRadiusPixels
 * projects the view's shifted center to a map position, offsets that position east by the radius
 * and projects it back, taking the pixel distance as the circle's radius; onDraw then paints that
 * circle. The map must be set through setGoogleMap before radius or padding changes have any
 * effect. The fragment calls updateRadiusPixels again whenever the camera stops.
 */
package com.telleza.app.util.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telleza.R;
import com.telleza.app.util.AppUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

/**
 * Draws a circle of radiusMeters around the map point under the view's center, lifted by half
 * of bottomPadding (pixels): the map's camera target, in the middle of its padded area.
 */
public class PlaceSelectionView extends View {

    private Paint circlePaint;
    private float radiusMeters;
    /**
     * Cached result of updateRadiusPixels; onDraw draws nothing while it is zero.
     */
    private float radiusPixels;
    /**
     * Map position under the circle's center. It is set by each update that runs and is null
     * before the first one.
     */
    private LatLng center;
    private GoogleMap googleMap;
    /**
     * Held in pixels, as applied to the map's bottom padding; it stays zero until setPaddingBottom
     * runs with a map set.
     */
    private int bottomPadding;

    public PlaceSelectionView(Context parent) {
        super(parent);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        setLayoutParams(params);
        circlePaint = new Paint();
        circlePaint.setColor(ContextCompat.getColor(getContext(), R.color.place_area));
        circlePaint.setAntiAlias(true);
    }

    void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    public float getRadius() {
        return radiusMeters;
    }

    public void setRadius(float radiusMeters) {
        this.radiusMeters = radiusMeters;
        // Recomputing right away lets the circle follow the new radius without waiting for a
        // camera change.
        updateRadiusPixels();
    }

    public LatLng getLatLng() {
        return center;
    }

    public void setPaddingBottom(int paddingDp) {
        // Without a map the call is ignored and the padding is not remembered, so it must come
        // after setGoogleMap.
        if (googleMap != null) {
            bottomPadding = AppUtils.dpToPx(paddingDp);
            // Bottom padding moves the map's camera target up by half the padding, and
            // getCenterPoint shifts the circle by the same amount so it stays on that target.
            googleMap.setPadding(0, 0, 0, bottomPadding);
        }
    }

    private Point getCenterPoint() {
        Point center = new Point();
        center.set((int) (getX() + getWidth() / 2), (int) (getY() + getHeight() / 2));
        // Example: in a 1080 by 1920 view at x and y 0 with 200 px bottom padding, the center
        // (540, 960) becomes (540, 860); 200 / -2 gives -100, which moves the point up.
        center.offset(0, bottomPadding / -2);
        return center;
    }

    public void updateRadiusPixels() {
        // Skipped when there is no map or the radius is not positive, which leaves radiusPixels
        // and center as they were.
        if (googleMap != null && radiusMeters > 0) {
            Point screenCenter = getCenterPoint();
            center = googleMap.getProjection().fromScreenLocation(screenCenter);
            Location centerLoc = new Location("");
            centerLoc.setLatitude(center.latitude);
            centerLoc.setLongitude(center.longitude);

            // point at the radius distance, heading east from the center
            LatLng edgeLatLng = SphericalUtil.computeOffset(center, radiusMeters, 90);
            Point edgePoint = googleMap.getProjection().toScreenLocation(edgeLatLng);

            int dx = edgePoint.x - screenCenter.x;
            int dy = edgePoint.y - screenCenter.y;

            // Example: an edge point 150 px right of and 0 px below the center gives sqrt(150*150
            // + 0) = 150 px; the int cast drops any fraction.
            radiusPixels = (int) Math.sqrt(dx * dx + dy * dy);
            // Requests a redraw so that onDraw uses the new size.
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radiusPixels > 0) {
            // Recomputed here rather than stored, so the circle follows size and padding changes
            // and matches the point used to compute radiusPixels.
            Point screenCenter = getCenterPoint();
            canvas.drawCircle(screenCenter.x, screenCenter.y, radiusPixels, circlePaint);
        }
    }
}
