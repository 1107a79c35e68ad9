/*
 * Gson model of one entry in a forum's discussion list: title, counters, last post time and
 * creator photo, plus a list of Commentator entries.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one discussion in a forum's list.
 */
public class Discussion {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("last_post_time")
    @Expose
    private Integer lastPostTime;
    @SerializedName("answers_count")
    @Expose
    private Integer answersCount;
    /**
     * likes and dislikes are separate boxed counters; a missing one is null, and unboxing it
     * throws NullPointerException.
     */
    @SerializedName("likes")
    @Expose
    private Integer likes;
    @SerializedName("dislikes")
    @Expose
    private Integer dislikes;
    @SerializedName("creator_photo")
    @Expose
    private String creatorPhoto;
    @SerializedName("commentators")
    @Expose
    private List<Commentator> commentators = new ArrayList<Commentator>();

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getLastPostTime() {
        return lastPostTime;
    }

    public Integer getAnswersCount() {
        return answersCount;
    }

    public Integer getLikes() {
        return likes;
    }

    public Integer getDislikes() {
        return dislikes;
    }

    public String getCreatorPhoto() {
        return creatorPhoto;
    }

    public List<Commentator> getCommentators() {
        return commentators;
    }

}
