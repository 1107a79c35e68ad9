/*
 * Holds a user's name and avatar together with one page of that user's posts and a boxed posts
 * count.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a user's profile with one page of the user's last posts.
 */
public class Result {

    @SerializedName("firstname")
    @Expose
    private String firstname;
    @SerializedName("lastname")
    @Expose
    private String lastname;
    @SerializedName("image")
    @Expose
    private String image;
    /**
     * Boxed, so it is null rather than 0 when the key is missing.
     */
    @SerializedName("posts_count")
    @Expose
    private Integer postsCount;
    /**
     * Empty rather than null when "last_posts" is missing; getLastPosts returns this live list.
     */
    @SerializedName("last_posts")
    @Expose
    private List<LastPost> lastPosts = new ArrayList<LastPost>();

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getImage() {
        return image;
    }

    public Integer getPostsCount() {
        return postsCount;
    }

    public List<LastPost> getLastPosts() {
        return lastPosts;
    }

}
