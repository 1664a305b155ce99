package com.telleza.api.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.telleza.api.client.request.BodyRequest;
import com.telleza.api.client.request.DeleteRequest;
import com.telleza.api.client.request.GetRequest;
import com.telleza.api.client.request.TaggedBodyRequest;
import com.telleza.api.client.request.UploadRequest;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ChatMessage;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationHistory;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.Position;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.api.serialization.TypeTokens;
import com.telleza.api.task.RequestPromise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Service to manage circles data.
 */
public class CircleService extends BaseService {

    /**
     * Create and initialize new circle service.
     * Note: this constructor is package private and this service must be requested by the
     * {@link ApiServices#getInstance(Context)} method.
     *
     * @param context android context
     */
    CircleService(Context context) {
        // Every route below is built on top of this "/circles" base path.
        super(context, "/circles");
    }

    /**
     * Create a circle.
     *
     * @param name         Circle name
     * @param locationMode Circle location mode
     * @param cover        Circle cover
     * @param filePath     Circle's cover local path
     * @return Promise which async task creates circle.<br/>
     * <p>promise.done(Circle)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Circle, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Circle> create(String name, LocationMode locationMode, Bitmap cover, String filePath) {
        // Only name and location mode go into the new circle; the cover bitmap and its local path
        // travel as the upload part.
        Circle circle = new Circle();
        circle.setName(name);
        circle.setLocationMode(locationMode);

        UploadRequest<Circle> request = getClient().upload(circle, cover, Circle.class, filePath);
        return new RequestPromise<>(request);
    }

    /**
     * Update a circle attributes.
     *
     * @param circle Circle to update
     * @return Promise which async task updates circle attributes.<br/>
     * <p>promise.done(Circle)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Circle, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Circle> update(Circle circle) {
        TaggedBodyRequest<Circle> request = getClient().put(circle, Circle.class);
        // The circle id goes into the route, so the circle must already have an id; the circle
        // itself is the tagged body.
        request.appendSegment(circle.getId());
        return new RequestPromise<>(request);
    }

    /**
     * Update the current User's circle cover.
     *
     * @param circle   Circle to update
     * @param cover    new circle cover
     * @param filePath path of new image file
     * @return Promise which async task updates circle cover.<br/>
     * <p>promise.done(Circle)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Circle, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Circle> uploadAvatar(Circle circle, Bitmap cover, String filePath) {
        UploadRequest<Circle> request = getClient().upload(cover, Circle.class, filePath);
        // Order matters: the circle id comes before "avatars".
        request.appendSegment(circle.getId()).appendPath("avatars");
        return new RequestPromise<>(request);
    }

    /**
     * Get a circle.
     *
     * @param autoId Circle's auto id
     * @return Promise which async task gets circle with given auto id.<br/>
     * <p>promise.done(Circle)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Circle, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Circle> get(Long autoId) {
        GetRequest<Circle> request = getClient().get(Circle.class);
        // The route is just the circle id under the base path.
        request.appendSegment(autoId);
        return new RequestPromise<>(request);
    }

    /**
     * Delete a circle.
     *
     * @param circle Circle to delete
     * @return Promise which async task deletes circle with given auto id.<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> delete(Circle circle) {
        // No body is sent; the circle is identified only by its id in the route.
        DeleteRequest<Void> request = getClient().delete();
        request.appendSegment(circle.getId());
        return new RequestPromise<>(request);
    }

    /**
     * Leave a circle.
     *
     * @param circle Circle to leave
     * @return Promise which async task leaves circle with given auto id.<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> leave(Circle circle) {
        DeleteRequest<Void> request = getClient().delete();
        // Same route as delete with "leave" after the id; only that suffix separates the two
        // calls.
        request.appendSegment(circle.getId()).appendPath("leave");
        return new RequestPromise<>(request);
    }

    /**
     * Get circle's activities.
     *
     * @param circle Circle
     * @return Promise which async task gets circle activities.<br/>
     * <p>promise.done(List#{@literal <}{@link Activity}{@literal >})</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(List#{@literal <}{@link Activity}{@literal >}, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    public RequestPromise<List<Activity>> getActivities(Circle circle) {
        // The element type comes from TypeTokens.activityListType(); the GetRequest<List> type
        // carries none.
        GetRequest<List> request = getClient().get(TypeTokens.activityListType());
        request.appendSegment(circle.getId()).appendPath("activities");
        return new RequestPromise<>(request);
    }


    /*#############################################################
                            Place methods
     #############################################################*/

    /**
     * Add a place to a circle.
     *
     * @param circle             Circle which owns the new place
     * @param placeToAdd         Place to create
     * @param placeMarkerFile    Place marker
     * @param placeMarkerAddress Place marker absolute path
     * @return Promise which async task add a place to Circle.<br/>
     * <p>promise.done(Place)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Place, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Place> addPlace(Circle circle, Place placeToAdd,
                                          Bitmap placeMarkerFile, String placeMarkerAddress) {
        // The circle id is written onto placeToAdd itself, so the caller's Place object is
        // changed; the route carries no circle id.
        placeToAdd.setCircleId(circle.getId());

        UploadRequest<Place> request = getClient().upload(placeToAdd, placeMarkerFile, Place.class, placeMarkerAddress);
        // The route is "places" alone; the owning circle is known only from the body.
        request.appendPath("places");
        return new RequestPromise<>(request);
    }

    /**
     * Get a circle's place.
     *
     * @param autoId Place's auto id.
     * @return Promise which async task gets place associated with given auto id<br/>
     * <p>promise.done(Place)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Place, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Place> getPlace(Long autoId) {
        GetRequest<Place> request = getClient().get(Place.class);
        // Here "places" comes first and then the place id, the reverse of circle routes, which
        // begin with an id.
        request.appendPath("places").appendSegment(autoId);
        return new RequestPromise<>(request);
    }

    /**
     * Update a circle's place.
     *
     * @param placeToUpdate      Place to update
     * @param placeMarkerFile    Place marker
     * @param placeMarkerAddress Place marker absolute path
     * @return Promise which async task updates the place<br/>
     * <p>promise.done(Place)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Place, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Place> updatePlace(Place placeToUpdate, Bitmap placeMarkerFile, String placeMarkerAddress) {
        UploadRequest<Place> request = getClient().upload(placeToUpdate, placeMarkerFile, Place.class, placeMarkerAddress);
        // Same upload request as addPlace, told apart only by the place id segment after "places".
        request.appendPath("places").appendSegment(placeToUpdate.getId());
        return new RequestPromise<>(request);
    }

    /**
     * Delete a circle's place.
     *
     * @param place Place to delete
     * @return Promise which async task deletes place with given id<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> deletePlace(Place place) {
        DeleteRequest<Void> request = getClient().delete();
        // Same route as getPlace, but with no body and no response type.
        request.appendPath("places").appendSegment(place.getId());
        return new RequestPromise<>(request);
    }

    /**
     * Get and return the place entering activities.<br>
     * Result can be paged by giving the last acquired activity in parameters.
     *
     * @param place        Place to get activities
     * @param lastActivity Activity used to offset the most recent activities
     * @return Promise which async task gets the place activities<br/>
     * <p>promise.done(List#{@literal <}{@link Activity}{@literal >})</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(List#{@literal <}{@link Activity}{@literal >}, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<List<Activity>> getPlaceActivities(Place place, Activity lastActivity) {
        GetRequest<List<Activity>> request = getClient().get(TypeTokens.activityListType());
        request.appendPath("places").appendSegment(place.getId()).appendPath("activities");

        // A null lastActivity asks for the most recent page; otherwise its id is sent as
        // last_activity to offset the results.
        if (lastActivity != null) {
            request.addParam("last_activity", lastActivity.getId());
        }
        return new RequestPromise<>(request);
    }

    /**
     * Get a circle's place members.
     *
     * @param place Place
     * @return Promise which async task gets the place members<br/>
     * <p>promise.done(List#{@literal <}{@link Long}{@literal >})</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(List#{@literal <}{@link Long}{@literal >}, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<List<Long>> getPlaceMembers(Place place) {
        // The response is a list of Long values, not Member objects.
        GetRequest<List<Long>> request = getClient().get(TypeTokens.longListType());
        request.appendPath("places").appendSegment(place.getId()).appendPath("members");
        return new RequestPromise<>(request);
    }


    /*#############################################################
                    Member / circle link methods
     #############################################################*/

    /**
     * Add a user to a circle.
     *
     * @param circle Circle
     * @param user   User to add
     * @return Promise which async task adds user with given id to circle with given auto id.<br/>
     * <p>promise.done({@link Member})</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always({@link Member}, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see Member
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Member> addMember(Circle circle, User user) {
        GetRequest<Member> request = getClient().get(Member.class);
        // Both the circle id and the user id sit in the route; the response is the resulting
        // Member.
        request.appendSegment(circle.getId()).appendPath("users").appendSegment(user.getId());
        return new RequestPromise<>(request);
    }

    /**
     * Add a vehicle to circle.
     *
     * @param circle  The Circle which will receive the vehicle.
     * @param vehicle The Vehicle to add to Circle.
     * @return A RequestPromise associated with the resulting {@link Member}.
     */
    public RequestPromise<Member> addVehicle(Circle circle, Vehicle vehicle) {
        GetRequest<Member> request = getClient().get(Member.class);
        // Same shape as addMember, with "vehicles" in place of "users".
        request.appendSegment(circle.getId()).appendPath("vehicles").appendSegment(vehicle.getId());
        return new RequestPromise<>(request);
    }

    /**
     * Get and return a member's entering activities.<br>
     * Result can be paged by giving the last acquired activity in parameters.
     *
     * @param member       Member
     * @param lastActivity last activity
     * @return Promise which async task gets activities of the member.<br/>
     * <p>promise.done(List#{@literal <}{@link Activity}{@literal >})</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(List#{@literal <}{@link Activity}{@literal >},
     * {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see Member
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<List<Activity>> getMemberActivities(Member member, Activity lastActivity) {
        GetRequest<List<Activity>> request = getClient().get(TypeTokens.activityListType());
        request.appendPath("members").appendSegment(member.getId()).appendPath("activities");

        // Same paging rule as getPlaceActivities: null means the most recent page.
        if (lastActivity != null) {
            request.addParam("last_activity", lastActivity.getId());
        }

        return new RequestPromise<>(request);
    }

    /**
     * Remove a member.<br>
     *
     * @param member Member to remove
     * @return Promise which async task removes the member.<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> removeMember(Member member) {
        DeleteRequest<Void> request = getClient().delete();
        // Only the member id is in the route; no circle id is sent.
        request.appendPath("members").appendSegment(member.getId());
        return new RequestPromise<>(request);
    }

    /**
     * Update a member association with a given circle.<br>
     * Only permission are to be updated.
     *
     * @param member Member
     * @return Promise which async task updates permission of the member.<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see Member
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> updateMemberPermission(Member member) {
        TaggedBodyRequest<?> request = getClient().put();
        // The body is empty; the new permission is the last route segment after "permissions", so
        // it must be set on member before the call.
        request.appendPath("members").appendSegment(member.getId()).appendPath("permissions")
                .appendSegment(member.getPermission());
        return new RequestPromise<>(request);
    }

    /**
     * Update a member association with a given circle.<br>
     * Only location mode is to be updated.
     *
     * @param member Member
     * @return Promise which async task updates location mode of the member.<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see Member
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> updateMemberLocationMode(Member member) {
        TaggedBodyRequest<?> request = getClient().put();
        // Same pattern as the permission update: an empty body, with the location mode as the
        // final segment.
        request.appendPath("members").appendSegment(member.getId()).appendPath("location_modes")
                .appendSegment(member.getLocationMode());
        return new RequestPromise<>(request);
    }


    /*#############################################################
                    Circle location mode methods
     #############################################################*/

    /**
     * Update current user's location mode for Circle.
     *
     * @param circle Circle to update
     * @return Promise which async task updates the user location mode.<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see Member
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> updateLocationMode(Circle circle) {
        TaggedBodyRequest<?> request = getClient().put();
        // No user or member id appears; only the circle id and the mode in
        // circle.getLocationMode() are sent.
        request.appendSegment(circle.getId())
                .appendPath("location_modes").appendSegment(circle.getLocationMode());
        return new RequestPromise<>(request);
    }


    /*#############################################################
                            Invitation methods
     #############################################################*/

    /**
     * Invite contacts to join a circle.
     *
     * @param circle   Circle to associate invited users with.
     * @param contacts Contacts to invite
     * @return Promise which async task sends invitations.<br/>
     * <p>promise.done(List#{@literal <}{@link Invitation}{@literal >})</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(List#{@literal <}{@link Invitation}{@literal >},
     * {@link APIException}, {@link TaskState})</p>
     * @see Invitation
     * @see Contact
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<List<Invitation>> invite(Circle circle, List<Contact> contacts) {
        // build request parameters
        Map<String, Object> params = new HashMap<>();
        // The circle id and the whole contacts list go together in one body; the response is typed
        // as a list of Invitation.
        params.put("circle", circle.getId());
        params.put("contacts", contacts);

        BodyRequest<List<Invitation>> request =
                getClient().post(params, TypeTokens.invitationListType());
        request.appendPath("invitations");

        return new RequestPromise<>(request);
    }

    /**
     * Send invitation by sms.
     *
     * @param invitations Invitations list to send
     * @return Promise which async task sends phone invitations.<br/>
     * <p>promise.done(Map#{@literal <}String, String{@literal >}</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Map#{@literal <}String, String{@literal >}, {@link APIException}, {@link TaskState})</p>
     * @see Invitation
     * @see RequestPromise
     */
    public RequestPromise<Map<String, String>> sendSmsInvitations(List<Invitation> invitations) {
        // convert invitations to their corresponding IDs
        List<Object> invitationsId = new ArrayList<>();
        // Only ids are sent and other invitation fields are dropped; a null list throws
        // NullPointerException, and an empty one still sends the request.
        for (Invitation invitation : invitations) {
            invitationsId.add(invitation.getId());
        }

        // The ids go as the "invitations" parameter of a get request, not in a body.
        GetRequest<Map> request = getClient().get(TypeTokens.stringMapType());
        request.appendPath("invitations").appendPath("sms");

        // add invitation IDs to the request
        request.addParam("invitations", invitationsId);

        return new RequestPromise<>(request);
    }

    /**
     * Resend invitations.
     *
     * @param invitations The invitations to resend
     * @param smsStatus   Sms sending status
     * @return Promise which async task resend invitations.<br/>
     * <p>promise.done(Map#{@literal <}String, String{@literal >}</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Map#{@literal <}String, String{@literal >}, {@link APIException}, {@link TaskState})</p>
     * @see Invitation
     * @see RequestPromise
     */
    public RequestPromise<Map<String, String>> resendInvitations(List<Invitation> invitations,
                                                                 Map<String, String> smsStatus) {
        // convert invitations to their corresponding IDs
        List<Object> invitationsID = new ArrayList<>();
        // Same id conversion as sendSmsInvitations, but here the ids and the sms status travel
        // together in the body.
        for (Invitation invitation : invitations) {
            invitationsID.add(invitation.getId());
        }

        Map<String, Object> params = new HashMap<>();
        params.put("invitations", invitationsID);
        params.put("sms_status", smsStatus);

        BodyRequest<Map> request = getClient().post(params, TypeTokens.stringMapType());
        request.appendPath("invitations").appendPath("send");
        return new RequestPromise<>(request);
    }

    /**
     * Accept an invitation.
     *
     * @param invitation Accept this invitation
     * @return Promise which async task gets the member created by joining the circle.<br/>
     * <p>promise.done(Member)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Member, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see Invitation
     * @see Member
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Member> acceptInvitation(Invitation invitation) {
        TaggedBodyRequest<Member> request = getClient().put(Member.class);
        // Accept and refuse share this route; only the answer value and the response type differ,
        // Member here and Void in refuseInvitation.
        request.appendPath("invitations").appendPath(invitation.getId());
        request.addParam("answer", "accept");

        return new RequestPromise<>(request);
    }

    /**
     * Refuse a joining invitation.
     *
     * @param invitation The invitation to refuse.
     * @return A RequestPromise association with void.
     */
    public RequestPromise<Void> refuseInvitation(Invitation invitation) {
        TaggedBodyRequest<Void> request = getClient().put();
        request.appendPath("invitations").appendPath(invitation.getId());
        // Same route as acceptInvitation with "refuse" as the answer, and no response data.
        request.addParam("answer", "refuse");

        return new RequestPromise<>(request);
    }


    /*#############################################################
                        Chat messages methods
     #############################################################*/

    /**
     * Send a text message to circle.
     *
     * @param circle Circle to send message
     * @param body   Message body
     * @return Promise which async task sends a message.<br/>
     * <p>promise.done({@link ChatMessage})</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always({@link ChatMessage}, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see ChatMessage
     * @see RequestPromise
     */
    public RequestPromise<ChatMessage> sendChatMessage(Circle circle, String body) {
        Map<String, Object> parameters = new HashMap<>();
        // The message text is the only body field, under the key "text".
        parameters.put("text", body);

        BodyRequest<ChatMessage> request = getClient().post(parameters, ChatMessage.class);
        request.appendSegment(circle.getId()).appendPath("chat");
        return new RequestPromise<>(request);
    }

    /**
     * Get circle chat messages list.<br>
     * Result can be paged by giving the last acquired message in parameters.
     *
     * @param circle      Circle
     * @param lastMessage the last message acquired
     * @return Promise which async task gets chat messages.<br/>
     * <p>promise.done(List#{@literal <}{@link ChatMessage}{@literal >})</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(List#{@literal <}{@link ChatMessage}{@literal >}, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see ChatMessage
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<List<ChatMessage>> getChatMessages(Circle circle, ChatMessage lastMessage) {
        GetRequest<List<ChatMessage>> request =
                getClient().get(TypeTokens.chatMessageListType());
        request.appendSegment(circle.getId()).appendPath("chat");

        // A null lastMessage fetches the newest messages; otherwise its id, as text, marks where
        // paging resumes.
        if (lastMessage != null) {
            request.addParam("last_message", String.valueOf(lastMessage.getId()));
        }
        return new RequestPromise<>(request);
    }

    /**
     * Delete specific chat messages.
     *
     * @param circle   Circle
     * @param messages Messages list to delete
     * @return Promise which async task deletes message with given ids in circle with given ID.<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see ChatMessage
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> deleteChatMessages(Circle circle, List<ChatMessage> messages) {
        // collect the message ids
        List<Long> ids = new ArrayList<>();
        for (ChatMessage message : messages) {
            // Null entries and messages without an id are skipped silently; if every entry is
            // skipped, the request still goes out with an empty ids list.
            if (message != null && message.getId() != null) {
                ids.add(message.getId());
            }
        }

        // build the request
        DeleteRequest<Void> request = getClient().delete();
        request.appendSegment(circle.getId()).appendPath("chat");
        request.addParam("ids", ids);
        return new RequestPromise<>(request);
    }

    /**
     * Clear all circle messages.
     *
     * @param circle Circle to clear
     * @return A Promise which async task deletes all messages in circle with given ID.<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see ChatMessage
     * @see RequestPromise
     */
    public RequestPromise<Void> clearChat(Circle circle) {
        DeleteRequest<Void> request = getClient().delete();
        // "clear" follows "chat", so this route differs from deleteChatMessages only by that
        // suffix and the missing ids parameter.
        request.appendSegment(circle.getId()).appendPath("chat").appendPath("clear");
        return new RequestPromise<>(request);
    }


    /*#############################################################
                        Location and help functions
     #############################################################*/

    /**
     * Send user location to given circles.
     *
     * @param circles             Circles to send position to.
     * @param street              Formatted street address.
     * @param address             The full address name.
     * @param lastKnownPosition   Last position registered for composing string.
     * @param emergencyServiceMap Map of sms sending status
     * @return A Promise which async task send to circles a notification with the last know user location.<br/>
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see ChatMessage
     * @see RequestPromise
     */
    public RequestPromise<Void> sendHelp(List<Circle> circles, String street, String address,
                                         Position lastKnownPosition, Map<String, String> emergencyServiceMap) {

        Map<String, Object> params = new HashMap<>();
        // Key names differ from parameter names: street goes under "address" and address under
        // "full_address".
        params.put("address", street);
        params.put("full_address", address);
        params.put("position", lastKnownPosition);
        params.put("sms_status", emergencyServiceMap);

        // The number of circles decides where ids go. Two or more: a "circles" list in the body,
        // so circles 3 and 5 send [3, 5]. Exactly one: its id becomes a route segment. None:
        // neither, and the route is just "help".
        if (circles.size() > 1) {
            // convert circles to corresponding IDs and put in request parameters
            List<Long> circlesId = new ArrayList<>();
            for (Circle circle : circles) {
                circlesId.add(circle.getId());
            }
            params.put("circles", circlesId);
        }

        BodyRequest<Void> request = getClient().post(params);
        // This must run before "help" is appended so that the id comes before "help" in the route,
        // as in 3/help.
        if (circles.size() == 1) {
            // add the unique circle id to route path
            request.appendSegment(circles.get(0).getId());
        }
        request.appendPath("help");
        return new RequestPromise<>(request);
    }

    /**
     * Check in a Place in a Circle.
     *
     * @param circle       Target Circle
     * @param placeName    Name of the checked in place
     * @param streetName   Street of the checked in place
     * @param lastPosition Position of the user
     * @return A Promise which async task checks in the user in a given Circle.
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see Circle
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> checkin(Circle circle, String placeName, String streetName, Position lastPosition) {
        Map<String, Object> params = new HashMap<>();
        params.put("place_name", placeName);
        // streetName is sent under "address", the same key sendHelp uses for its street.
        params.put("address", streetName);
        params.put("position", lastPosition);

        BodyRequest<Map> request = getClient().post(params, TypeTokens.stringMapType());
        request.appendSegment(circle.getId()).appendPath("checkin");
        return new RequestPromise<>(request);
    }

    /**
     * Get member location history for a given day.
     *
     * @param member Location history request member
     * @param day    Day to get, sent along with the default time zone id
     * @return A Promise associated with a list of {@link LocationHistory}
     */
    public RequestPromise<List<LocationHistory>> getLocationHistory(Member member, int day) {
        GetRequest<List<LocationHistory>> request = getClient()
                .get(TypeTokens.locationHistoryListType());

        // The route starts with "members" and the member id; no circle id is sent.
        request.appendPath("members").appendSegment(member.getId())
                .appendPath("locations").appendPath("history");
        request.addParam("day", day);
        // The zone id, such as "Europe/Paris", is read at call time, so the same day value can
        // cover a different period after the device zone changes.
        request.addParam("timezone", TimeZone.getDefault().getID());
        return new RequestPromise<>(request);
    }

    /**
     * Go online notification.
     *
     * @param user The user which has gone online.
     * @return A Promise which async task notifies that given user has gone online.
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> goOnline(User user) {
        BodyRequest<Void> request = getClient().post();
        // The body is empty; the target user goes as the "to" parameter rather than in the route.
        request.appendPath("online");
        request.addParam("to", user.getId());

        return new RequestPromise<>(request);
    }

    /**
     * Request user it's current location.
     *
     * @param user   User to request location
     * @param circle Circle from which the request come
     * @return Promise which async task requests the location of the given user.
     * <p>promise.done(Void)</p>
     * <p>promise.fail({@link APIException}, {@link TaskState})</p>
     * <p>promise.always(Void, {@link APIException}, {@link TaskState})</p>
     * @see RequestPromise
     */
    @SuppressWarnings("unchecked")
    public RequestPromise<Void> requestLocation(User user, Circle circle) {
        BodyRequest<Void> request = getClient().post();
        // Circle id first, then "locations", the user id and "request"; the body is empty.
        request.appendSegment(circle.getId()).appendPath("locations")
                .appendSegment(user.getId()).appendPath("request");

        return new RequestPromise<>(request);
    }
}
