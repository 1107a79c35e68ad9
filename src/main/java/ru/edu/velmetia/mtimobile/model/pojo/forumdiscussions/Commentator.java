/*
 * Gson model of a commentator's photo URL and integer weight, both null when absent from the JSON.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one commentator of a discussion.
 */
public class Commentator {

    @SerializedName("photo_url")
    @Expose
    private String photoUrl;
    @SerializedName("weight")
    @Expose
    private Integer weight;

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Integer getWeight() {
        return weight;
    }

}
