/*
 * Serializable holder for three lists about a circle: chat messages, member items and place items.
 * Each setter stores the list reference it is given, and each getter returns that same reference,
 * which stays null until set.
 */
package com.telleza.api.model.view;

import com.telleza.api.model.ChatMessage;

import java.io.Serializable;
import java.util.List;

public class CircleView implements Serializable {

    private static final long serialVersionUID = 4338035333651714532L;

    private List<ChatMessage> chatView;

    private List<MembersViewItem> membersView;

    private List<PlacesViewItem> placesView;

    public List<MembersViewItem> getMembersView() {
        return membersView;
    }

    public void setMembersView(List<MembersViewItem> membersView) {
        this.membersView = membersView;
    }

    public List<PlacesViewItem> getPlacesView() {
        return placesView;
    }

    public void setPlacesView(List<PlacesViewItem> placesView) {
        this.placesView = placesView;
    }

    public List<ChatMessage> getChatView() {
        return chatView;
    }

    public void setChatView(List<ChatMessage> chatView) {
        this.chatView = chatView;
    }

}
