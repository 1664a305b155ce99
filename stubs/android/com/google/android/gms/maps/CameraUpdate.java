// Stand-in for the Google Maps SDK's com.google.android.gms.maps.CameraUpdate: a camera move,
// worked out for real against the map's current camera and view size when applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    /** NaN keeps the current zoom. */
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update. A bounds update fits the bounds, less {@code padding} pixels
     * on each side, into the view inside the map padding; like the SDK it throws
     * IllegalStateException while the map view has no size yet.
     */
    CameraPosition apply(GoogleMap map) {
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? map.getCameraPosition().zoom : zoom);
        }
        if (map.getView().getWidth() <= 0 || map.getView().getHeight() <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        int width = map.viewportWidth();
        int height = map.viewportHeight();
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));

        double tile = 256 * map.density();
        double fitWidth = Math.max(1, width - 2 * padding) / (tile * (east - west));
        double fitHeight = Math.max(1, height - 2 * padding) / (tile * (south - north));
        double fit = Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2);
        return new CameraPosition(center, (float) fit);
    }
}
