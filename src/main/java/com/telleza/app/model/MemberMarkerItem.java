/*
 * Pairs a member with a map coordinate for marker clustering. Its title and snippet are always
 * null.
 */
package com.telleza.app.model;

import com.telleza.api.model.Member;
import com.telleza.api.model.Position;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MemberMarkerItem implements ClusterItem {

    private Member member;
    private LatLng latLng;

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public void setPosition(Position position) {
        // Copies latitude and longitude into a new LatLng; getPosition returns null until this has
        // been called.
        this.latLng = new LatLng(position.getLatitude(), position.getLongitude());
    }

    @Override
    public LatLng getPosition() {
        return latLng;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
