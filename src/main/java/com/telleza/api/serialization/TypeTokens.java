/*
 * Supplies the full generic types that Gson needs to read list and map replies with fromJson(json,
 * type). Each method builds an anonymous TypeToken subclass and returns its Type. The subclass's
 * superclass keeps the type argument that erasure strips from a plain class literal. A new token
 * is built on every call.
 */
package com.telleza.api.serialization;

import com.google.gson.reflect.TypeToken;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ChatMessage;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationHistory;
import com.telleza.api.model.Vehicle;
import com.telleza.api.model.view.MembersViewItem;
import com.telleza.api.model.view.PlacesViewItem;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Generic reply types, which a Class can't carry.
 */
public class TypeTokens {

    public static Type activityListType() {
        return new TypeToken<List<Activity>>() { }.getType();
    }

    public static Type chatMessageListType() {
        return new TypeToken<List<ChatMessage>>() { }.getType();
    }

    public static Type invitationListType() {
        return new TypeToken<List<Invitation>>() { }.getType();
    }

    public static Type locationHistoryListType() {
        return new TypeToken<List<LocationHistory>>() { }.getType();
    }

    /**
     * A JSON array of numbers, read as Long elements.
     */
    public static Type longListType() {
        return new TypeToken<List<Long>>() { }.getType();
    }

    /**
     * String keys and String values; phoneValidityMap below differs only in having Boolean values.
     */
    public static Type stringMapType() {
        return new TypeToken<Map<String, String>>() { }.getType();
    }

    public static Type membersViewItemList() {
        return new TypeToken<List<MembersViewItem>>() { }.getType();
    }

    public static Type placesViewItemList() {
        return new TypeToken<List<PlacesViewItem>>() { }.getType();
    }

    public static Type phoneValidityMap() {
        return new TypeToken<Map<String, Boolean>>() { }.getType();
    }

    public static Type vehicleList() {
        return new TypeToken<List<Vehicle>>() { }.getType();
    }
}
