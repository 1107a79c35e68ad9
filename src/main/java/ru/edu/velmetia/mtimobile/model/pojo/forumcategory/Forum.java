/*
 * Read-only Gson model of a forum; every field is boxed, so one absent from the JSON stays null
 * and unboxing it throws NullPointerException.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumcategory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one forum in the category tree.
 */
public class Forum {

    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * Id of the category this forum belongs to, used with Category ids to place the forum in the
     * tree.
     */
    @SerializedName("categoryid")
    @Expose
    private Integer categoryid;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("intro")
    @Expose
    private String intro;
    @SerializedName("discussion_count")
    @Expose
    private Integer discussionCount;
    @SerializedName("last_discussion_time")
    @Expose
    private Integer lastDiscussionTime;

    public Integer getId() {
        return id;
    }

    public Integer getCategoryid() {
        return categoryid;
    }

    public String getName() {
        return name;
    }

    public String getIntro() {
        return intro;
    }

    public Integer getDiscussionCount() {
        return discussionCount;
    }

    public Integer getLastDiscussionTime() {
        return lastDiscussionTime;
    }

    /**
     * Accepts any category, null included, and changes nothing.
     */
    public void setParentCategory(Category parentCategory) {
        // ForumsPresenter links the forum to its category; nothing reads it back, so it is not kept.
    }

}
