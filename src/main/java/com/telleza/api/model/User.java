/*
 * Models a user both as sent and as received: identity and contact fields, a password and a
 * language that can only be set, and flags for location, online and premium status, plus a battery
 * level. The logged flag has a getter but no setter, and nothing in this class writes it. getName
 * joins the name parts for display.
 */
package com.telleza.api.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A user. Equality and hash use only the id; one without an id equals only itself.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String firstName;

    private String lastName;

    private String email;

    private String phone;

    /**
     * Write-only in this class; because the class is Serializable and the field is not transient,
     * it is written along with the rest of the object when serialized.
     */
    private String password;

    private String language;

    private String avatar;

    /**
     * Boxed, so it may be null, unlike the booleans below, which default to false.
     */
    private Integer batteryLevel;

    private boolean locationEnabled;

    private boolean online;

    private boolean premium;

    private boolean logged;

    public User() {
    }

    /**
     * Builds an id-only user that can serve as a lookup key.
     */
    public User(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First name, then the last name when there is one.
     */
    public String getName() {
        // TextUtils.isEmpty treats null and empty alike. First name A with a last name that is
        // null or empty gives A, and last name B gives A B. A null first name with last name B
        // gives null B, since string concatenation prints null.
        return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAvatar() {
        return avatar;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isLogged() {
        return logged;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        return id != null && id.equals(user.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
