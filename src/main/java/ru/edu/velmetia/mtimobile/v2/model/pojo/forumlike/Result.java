/*
 * Carries the like, dislike and own-vote values returned for a post. All three are boxed Integers,
 * so a key missing from the response reads as null rather than 0, and callers must check before
 * unboxing.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.forumlike;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a post's like counters after a like request.
 */
public class Result {

    @SerializedName("likes")
    @Expose
    private Integer likes;
    @SerializedName("dislikes")
    @Expose
    private Integer dislikes;
    @SerializedName("your_like")
    @Expose
    private Integer yourLike;

    public Integer getLikes() {
        return likes;
    }

    public Integer getDislikes() {
        return dislikes;
    }

    public Integer getYourLike() {
        return yourLike;
    }

}
