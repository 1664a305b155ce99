/*
 * Holds an id, a name and a position, and orders entries by name only; position plays no part in
 * ordering.
 */
package com.telleza.app.model;

public class SortableEntry implements Comparable {

    private String id;
    private String name;
    private int position;

    @Override
    public int compareTo(Object object) {
        return compareByName((SortableEntry) object);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int compareByName(SortableEntry b) {
        // Both names must be non-null. The comparison is case-sensitive, so "Zed" sorts before
        // "adam" because 'Z' has a lower code unit than 'a'.
        return this.name.compareTo(b.getName());
    }
}
