/*
 * Unlike most models here, it has a setter for every field, so a message can be built on the
 * device. Until setId is called it has no id, and under the id-only equality it matches nothing
 * but itself.
 */
package com.telleza.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message of a circle. Equality and hash use only the id; one without an id equals only
 * itself.
 */
public class ChatMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sending state of a message written on this device.
     */
    public enum Status {
        SENDING,
        SENT
    }

    private Long id;

    private Long circleId;

    private Long userId;

    private String text;

    private Date sendDate;

    /**
     * Local sending state; it stays null unless setStatus is called or the parsed data carries a
     * status.
     */
    private Status status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCircleId() {
        return circleId;
    }

    public void setCircleId(Long circleId) {
        this.circleId = circleId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatMessage that = (ChatMessage) o;

        // Two messages that both lack an id are unequal even when their text is the same, so
        // equals cannot deduplicate messages that have no id yet.
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
