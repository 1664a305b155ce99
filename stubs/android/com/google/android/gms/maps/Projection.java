// Stand-in for the Google Maps SDK's com.google.android.gms.maps.Projection: converts between
// screen pixels of the map view and LatLng in the Web Mercator projection, for the camera and view
// size it was made for (a world 256dp wide at zoom 0, doubling with each zoom level).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final int width;
    private final int height;
    private final double worldSize;
    /** Screen pixel of the camera target: the centre of the view inside the map padding. */
    private final double centerX;
    private final double centerY;
    /** World pixel of the camera target. */
    private final double targetX;
    private final double targetY;

    Projection(LatLng target, float zoom, int width, int height, int[] padding, float density) {
        this.width = width;
        this.height = height;
        this.worldSize = 256 * density * Math.pow(2, zoom);
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        this.targetX = x(target.longitude) * worldSize;
        this.targetY = y(target.latitude) * worldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (targetX + point.x - centerX) / worldSize;
        double y = (targetY + point.y - centerY) / worldSize;
        return new LatLng(latitude(y), longitude(x));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) * worldSize - targetX;
        // the shorter way round the world
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = y(location.latitude) * worldSize - targetY;
        return new Point((int) Math.round(centerX + dx), (int) Math.round(centerY + dy));
    }

    /**
     * The SDK's VisibleRegion also carries the four corner points; this stub's gives only the
     * bounds, taken from the bottom-left and top-right view pixels.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the north edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
