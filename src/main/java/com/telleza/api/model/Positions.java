/*
 * Pairs an id with a current Position and a date, all mutable through setters. Nothing in the
 * object marks whether the id belongs to a user or a vehicle, so the caller must track that. It
 * has no equals, so instances compare by identity.
 */
package com.telleza.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Current position of a user or a vehicle, whose id it carries.
 */
public class Positions implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Position current;

    private Date date;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Position getCurrent() {
        return current;
    }

    public void setCurrent(Position current) {
        this.current = current;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
