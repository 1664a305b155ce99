/*
 * Fetches read-only view models: every method issues one GET, builds its path from fixed words and
 * model ids, and returns a RequestPromise for the decoded view. The circle views share
 * circles/{id} and differ only by a trailing word: none, edit, members or places. Activities are
 * fetched by place or by member, and the services view stands alone. Methods returning lists pass
 * TypeTokens entries, because a List of a given element type cannot be named by a class literal.
 * The class keeps no fields of its own.
 */
package com.telleza.api.service;

import android.content.Context;

import com.telleza.api.model.Activity;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.view.CircleView;
import com.telleza.api.model.view.CirclesView;
import com.telleza.api.model.view.EditCircleView;
import com.telleza.api.model.view.MembersViewItem;
import com.telleza.api.model.view.PlacesViewItem;
import com.telleza.api.model.view.ServiceView;
import com.telleza.api.task.RequestPromise;
import com.telleza.api.client.request.GetRequest;
import com.telleza.api.serialization.TypeTokens;

import java.util.List;

public class ViewService extends BaseService {

  ViewService(Context context) {
    super(context, "/views");
  }

  public RequestPromise<CirclesView> getCirclesView() {
    GetRequest<CirclesView> request = getClient().get(CirclesView.class);
    // Uses "circles" without an id and decodes into CirclesView, whereas getCircleView adds the
    // circle id and decodes a CircleView.
    request.appendPath("circles");
    return new RequestPromise<>(request);
  }

  public RequestPromise<CircleView> getCircleView(Circle circle) {
    GetRequest<CircleView> request = getClient().get(CircleView.class);
    // circle must be non-null, since its id is read to build the segment; the same holds for every
    // circle-based method below.
    request.appendPath("circles")
        .appendSegment(circle.getId());
    return new RequestPromise<>(request);
  }

  public RequestPromise<EditCircleView> getEditCircleView(Circle circle) {
    GetRequest<EditCircleView> request = getClient().get(EditCircleView.class);
    // Adds "edit" after the id, so the path is circles/{id}/edit.
    request.appendPath("circles")
        .appendSegment(circle.getId())
        .appendPath("edit");
    return new RequestPromise<>(request);
  }

  public RequestPromise<List<MembersViewItem>> getCircleMembersView(Circle circle) {
    // The members list is decoded through membersViewItemList(), and the places list below through
    // placesViewItemList().
    GetRequest<List<MembersViewItem>> request = getClient()
        .get(TypeTokens.membersViewItemList());
    request.appendPath("circles")
        .appendSegment(circle.getId())
        .appendPath("members");
    return new RequestPromise<>(request);
  }

  public RequestPromise<List<PlacesViewItem>> getCirclePlacesView(Circle circle) {
    GetRequest<List<PlacesViewItem>> request = getClient()
        .get(TypeTokens.placesViewItemList());
    request.appendPath("circles")
        .appendSegment(circle.getId())
        .appendPath("places");
    return new RequestPromise<>(request);
  }

  public RequestPromise<List<Activity>> getPlaceActivities(Place place) {
    GetRequest<List<Activity>> request = getClient().get(TypeTokens.activityListType());
    // The place id follows "places" with nothing after it; getMemberActivities has the same shape
    // under "members" and decodes with the same activity-list token.
    request.appendPath("places")
        .appendSegment(place.getId());
    return new RequestPromise<>(request);
  }

  public RequestPromise<List<Activity>> getMemberActivities(Member member) {
    GetRequest<List<Activity>> request = getClient().get(TypeTokens.activityListType());
    request.appendPath("members")
        .appendSegment(member.getId());
    return new RequestPromise<>(request);
  }

  public RequestPromise<ServiceView> getServicesView() {
    GetRequest<ServiceView> request = getClient().get(ServiceView.class);
    // The single word "services" is the whole path suffix; no id is involved.
    request.appendPath("services");
    return new RequestPromise<>(request);
  }
}
