/*
 * Holds a vehicle's name, owner, connection id and avatar behind getters only. The sole
 * constructor takes just the id, so a vehicle built with it has its other fields null.
 */
package com.telleza.api.model;

import java.io.Serializable;

/**
 * A connected vehicle. Equality and hash use only the id; one without an id equals only itself.
 */
public class Vehicle implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private Long ownerId;

    private String connectionId;

    private String avatar;

    public Vehicle(Long id) {
        // An instance built this way is enough to use as a lookup key, since equality and hash
        // look only at the id.
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getAvatar() {
        return avatar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Vehicle vehicle = (Vehicle) o;

        return id != null && id.equals(vehicle.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
