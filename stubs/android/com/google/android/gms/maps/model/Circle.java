// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Circle: a circle kept on the
// stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> map;
    private LatLng center;
    private double radius;
    private int fillColor;

    /** Made by GoogleMap.addCircle; {@code map} holds the map's circles. */
    public Circle(Collection<Circle> map, CircleOptions options) {
        this.map = map;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** @param radius in metres */
    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void remove() {
        map.remove(this);
    }
}
