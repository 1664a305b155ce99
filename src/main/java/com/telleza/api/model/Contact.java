/*
 * Carries a contact between Android components as a Parcelable, so writeToParcel and the Parcel
 * constructor must move the fields in one fixed order: id, name, emails, phones, then the photo
 * URI. The two lists start empty and are filled in place when read. The getters return the live
 * lists, so changes made through them change the contact itself.
 */
package com.telleza.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact to invite, with its emails and phones. Equality and hash use only the id; one without
 * an id equals only itself.
 */
public class Contact implements Parcelable {

    private String id;

    private String name;

    private List<String> emails = new ArrayList<>();

    private List<String> phones = new ArrayList<>();

    private String photoUri;

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; swapping two lines would put names into ids
     * or emails into phones without any error.
     */
    protected Contact(Parcel in) {
        id = in.readString();
        name = in.readString();
        // readStringList fills the list created by the field initializer, so that list must
        // already exist before this runs.
        in.readStringList(emails);
        in.readStringList(phones);
        photoUri = in.readString();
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

    public List<String> getEmails() {
        return emails;
    }

    public List<String> getPhones() {
        return phones;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeStringList(emails);
        dest.writeStringList(phones);
        dest.writeString(photoUri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contact contact = (Contact) o;

        return id != null && id.equals(contact.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
