/*
 * Wraps a map circle and its optional marker as one clustering item identified by id. Its title
 * and snippet are always null, and its position is fixed when it is built.
 */
package com.telleza.app.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

public class CircleMarker implements ClusterItem {

    private Long id;
    private Marker marker;
    private com.google.android.gms.maps.model.Circle circle;
    private LatLng position;

    public CircleMarker(Long id, Marker marker, com.google.android.gms.maps.model.Circle circle) {
        this.id = id;
        this.marker = marker;
        this.circle = circle;
        // Takes the marker's position when there is a marker, otherwise the circle's center, so
        // circle must be non-null whenever marker is null.
        this.position = marker != null ? marker.getPosition() : circle.getCenter();
    }

    public Long getId() {
        return id;
    }

    public com.google.android.gms.maps.model.Circle getCircle() {
        return circle;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CircleMarker that = (CircleMarker) o;

        // Identity is the id alone; two markers whose ids are both null are equal, and hashCode
        // agrees by returning 0 for both.
        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
