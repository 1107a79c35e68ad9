/*
 * Describes one discussion shown in a profile: its id, title, vote counts, reply count, last post
 * time and commentators. Every numeric field is a primitive int, so any absent key reads as 0.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one discussion in a user's profile.
 */
public class LastDiscussion {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("likes")
    @Expose
    private int likes;
    @SerializedName("dislikes")
    @Expose
    private int dislikes;
    @SerializedName("answers_count")
    @Expose
    private int answersCount;
    /**
     * Stored as an int, so the value must fit in 32 bits; a larger number makes Gson fail the
     * parse.
     */
    @SerializedName("last_post_time")
    @Expose
    private int lastPostTime;
    /**
     * Commentator here is this package's subclass of the forum list's Commentator. The list is
     * empty, not null, when the key is missing.
     */
    @SerializedName("commentators")
    @Expose
    private List<Commentator> commentators = new ArrayList<Commentator>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLikes() {
        return likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    public int getAnswersCount() {
        return answersCount;
    }

    public int getLastPostTime() {
        return lastPostTime;
    }

    public List<Commentator> getCommentators() {
        return commentators;
    }

}
