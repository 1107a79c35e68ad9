/*
 * Holds the "image" string returned after an avatar upload, or null when the response lacks that
 * key.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.useravatarupload;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the avatar upload result: the new avatar URL.
 */
public class Result {

    @SerializedName("image")
    @Expose
    private String image;

    public String getImage() {
        return image;
    }
}
