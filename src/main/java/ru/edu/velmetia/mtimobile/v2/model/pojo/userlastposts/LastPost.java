/*
 * Describes one post in a profile: its id, the ids of its discussion and of that discussion's
 * first post, the subject, the message text, the creation time and the vote counts.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one post in a user's profile. firstPost is the id of its discussion's first post.
 */
public class LastPost {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("discussionid")
    @Expose
    private int discussionid;
    @SerializedName("first_post")
    @Expose
    private int firstPost;
    @SerializedName("subject")
    @Expose
    private String subject;
    /**
     * Kept exactly as sent; this model strips and decodes nothing.
     */
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Primitive int, so an absent key reads as 0, and a value outside the 32-bit range makes the
     * parse fail.
     */
    @SerializedName("created")
    @Expose
    private int created;
    /**
     * Likes and dislikes are primitive too, so a missing count shows as 0 rather than as unknown.
     */
    @SerializedName("likes")
    @Expose
    private int likes;
    @SerializedName("dislikes")
    @Expose
    private int dislikes;

    public int getId() {
        return id;
    }

    public int getDiscussionid() {
        return discussionid;
    }

    public int getFirstPost() {
        return firstPost;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public int getCreated() {
        return created;
    }

    public int getLikes() {
        return likes;
    }

    public int getDislikes() {
        return dislikes;
    }

}
