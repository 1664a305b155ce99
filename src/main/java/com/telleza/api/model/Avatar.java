/*
 * A plain mutable holder pairing a Bitmap with its source path; the two fields are set separately,
 * and either stays null until it is set.
 */
package com.telleza.api.model;

import android.graphics.Bitmap;

/**
 * A loaded avatar image with the path it was loaded from.
 */
public class Avatar {

    private String path;

    private Bitmap image;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
