/*
 * Write-only Gson model filled through setters and serialised by Gson; it has no getters. Unset
 * fields stay null, and Gson with default settings leaves null fields out of the JSON.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumsendpost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a new post, sent as the JSON text of the newpost form field. parentid 0 starts a
 * new discussion.
 */
public class NewPost {

    @SerializedName("forumid")
    @Expose
    private Integer forumId;
    @SerializedName("parentid")
    @Expose
    private Integer parentId;
    @SerializedName("subject")
    @Expose
    private String subject;
    @SerializedName("text")
    @Expose
    private String text;

    public void setForumId(Integer forumId) {
        this.forumId = forumId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setText(String text) {
        this.text = text;
    }

}
