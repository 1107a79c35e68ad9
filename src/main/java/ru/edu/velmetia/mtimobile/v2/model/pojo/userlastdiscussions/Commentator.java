package ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions;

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
    private int weight;

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getWeight() {
        return weight;
    }

}
