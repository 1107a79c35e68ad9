/*
 * Carries one forum's details plus a page of its discussions, filled by Gson from a JSON object
 * whose keys are given by @SerializedName on each field. The scalar fields are boxed types with no
 * initializer, so any key missing from the JSON leaves its field null. discussionsList starts
 * empty and stays empty when discussions_list is absent. Setters and getters only store and return
 * references; nothing is checked or derived.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Result {

    @SerializedName("id")
    @Expose
    private Integer id;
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
    @SerializedName("subscribed")
    @Expose
    private Integer subscribed;
    @SerializedName("discussions_pages_count")
    @Expose
    private Integer discussionsPagesCount;
    @SerializedName("discussions_list")
    @Expose
    private List<Discussion> discussionsList = new ArrayList<Discussion>();

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The categoryid
     */
    public Integer getCategoryid() {
        return categoryid;
    }

    /**
     * 
     * @param categoryid
     *     The categoryid
     */
    public void setCategoryid(Integer categoryid) {
        this.categoryid = categoryid;
    }

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return
     *     The intro
     */
    public String getIntro() {
        return intro;
    }

    /**
     * 
     * @param intro
     *     The intro
     */
    public void setIntro(String intro) {
        this.intro = intro;
    }

    /**
     * 
     * @return
     *     The discussionCount
     */
    public Integer getDiscussionCount() {
        return discussionCount;
    }

    /**
     * 
     * @param discussionCount
     *     The discussion_count
     */
    public void setDiscussionCount(Integer discussionCount) {
        this.discussionCount = discussionCount;
    }

    /**
     * 
     * @return
     *     The lastDiscussionTime
     */
    public Integer getLastDiscussionTime() {
        return lastDiscussionTime;
    }

    /**
     * 
     * @param lastDiscussionTime
     *     The last_discussion_time
     */
    public void setLastDiscussionTime(Integer lastDiscussionTime) {
        this.lastDiscussionTime = lastDiscussionTime;
    }

    /**
     * 
     * @return
     *     The subscribed
     */
    public Integer getSubscribed() {
        return subscribed;
    }

    /**
     * 
     * @param subscribed
     *     The subscribed
     */
    public void setSubscribed(Integer subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * 
     * @return
     *     The discussionsPagesCount
     */
    public Integer getDiscussionsPagesCount() {
        return discussionsPagesCount;
    }

    /**
     * 
     * @param discussionsPagesCount
     *     The discussions_pages_count
     */
    public void setDiscussionsPagesCount(Integer discussionsPagesCount) {
        this.discussionsPagesCount = discussionsPagesCount;
    }

    /**
     * 
     * @return
     *     The discussionsList
     */
    public List<Discussion> getDiscussionsList() {
        return discussionsList;
    }

    /**
     * 
     * @param discussionsList
     *     The discussions_list
     */
    public void setDiscussionsList(List<Discussion> discussionsList) {
        // Accepts null, which replaces the empty default, so later getDiscussionsList calls would
        // return null.
        this.discussionsList = discussionsList;
    }

}
