package com.telleza.app.adapter;

import com.telleza.api.model.Member;
import com.telleza.api.model.Place;

import java.util.List;

/**
 * Groups of members by place.
 *
 */
public class PlaceGroup implements Comparable {

	private Place place;
	private List<Member> members;

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	public List<Member> getMembers() {
		return members;
	}

	public void setMembers(List<Member> members) {
		this.members = members;
	}

	/**
	 * Orders groups by member count, with larger groups first; equal counts give 0. Members must be
	 * set, and a null argument gives -1.
	 */
	public int compareMembers(PlaceGroup placeGroup) {
		return placeGroup != null ? Integer.compare(placeGroup.getMembers().size(), members.size()) : -1;
	}

	@Override
	public int compareTo(Object o) {
		return compareMembers((PlaceGroup) o);
	}


}
