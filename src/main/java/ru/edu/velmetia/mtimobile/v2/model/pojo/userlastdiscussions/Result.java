/*
 * Holds a user's profile header (id, names, position and avatar) together with one page of
 * discussions the user started and a boxed discussions count.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a user's profile with one page of the discussions the user started.
 */
public class Result {

    /**
     * Primitive, so an absent "id" reads as 0.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("firstname")
    @Expose
    private String firstname;
    @SerializedName("lastname")
    @Expose
    private String lastname;
    @SerializedName("position")
    @Expose
    private String position;
    @SerializedName("image")
    @Expose
    private String image;
    /**
     * Boxed, so unlike id it reads as null, not 0, when the key is absent; check it before
     * unboxing.
     */
    @SerializedName("discussions_count")
    @Expose
    private Integer discussionsCount;
    /**
     * Starts empty, so a missing key yields no discussions instead of null. The getter returns
     * this same list, not a copy.
     */
    @SerializedName("last_discussions")
    @Expose
    private List<LastDiscussion> lastDiscussions = new ArrayList<LastDiscussion>();

    public int getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getPosition() {
        return position;
    }

    public String getImage() {
        return image;
    }

    public Integer getDiscussionsCount() {
        return discussionsCount;
    }

    public List<LastDiscussion> getLastDiscussions() {
        return lastDiscussions;
    }

}
