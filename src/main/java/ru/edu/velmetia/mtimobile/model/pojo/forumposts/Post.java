/*
 * Gson model of a forum post that carries both the API fields and the state of its card in the
 * list. Gson fills the JSON fields once when parsing. likes, dislikes and yourLike also have
 * setters, so a vote can update the object in place without parsing again. Everything else from
 * the JSON is read only through getters.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumposts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one forum post. parentName, likeBtnsEnabled and cardSelected are not in the JSON:
 * they hold the client's display state.
 */
public class Post {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("parentid")
    @Expose
    private Integer parentId;
    @SerializedName("subject")
    @Expose
    private String subject;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("created")
    @Expose
    private Integer created;
    @SerializedName("modified")
    @Expose
    private Integer modified;
    @SerializedName("creator_id")
    @Expose
    private Integer creatorId;
    @SerializedName("creator_firstname")
    @Expose
    private String creatorFirstName;
    @SerializedName("creator_lastname")
    @Expose
    private String creatorLastName;
    @SerializedName("creator_photo")
    @Expose
    private String creatorPhoto;
    @SerializedName("likes")
    @Expose
    private Integer likes;
    @SerializedName("dislikes")
    @Expose
    private Integer dislikes;
    @SerializedName("your_like")
    @Expose
    private Integer yourLike;

    /**
     * Filled by the client after parsing; null until setParentName is called.
     */
    private transient String parentName;
    private transient boolean likeBtnsEnabled = true;
    /**
     * Gson skips transient fields but runs the default constructor, so every parsed post starts
     * with the like buttons enabled and the card not selected.
     */
    private transient boolean cardSelected = false;

    public Integer getId() {
        return id;
    }

    public Integer getParentId() {
        return parentId;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public Integer getCreated() {
        return created;
    }

    public Integer getModified() {
        return modified;
    }

    public Integer getCreatorId() {
        return creatorId;
    }

    public String getCreatorFirstName() {
        return creatorFirstName;
    }

    public String getCreatorLastName() {
        return creatorLastName;
    }

    public String getCreatorPhoto() {
        return creatorPhoto;
    }

    public Integer getLikes() {
        return likes;
    }

    /**
     * The vote setters store the boxed value as given, null included.
     */
    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Integer getDislikes() {
        return dislikes;
    }

    public void setDislikes(Integer dislikes) {
        this.dislikes = dislikes;
    }

    public Integer getYourLike() {
        return yourLike;
    }

    public void setYourLike(Integer yourLike) {
        this.yourLike = yourLike;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public boolean isLikeBtnsEnabled() {
        return likeBtnsEnabled;
    }

    public void setLikeBtnsEnabled(boolean likeBtnsEnabled) {
        this.likeBtnsEnabled = likeBtnsEnabled;
    }

    public boolean isCardSelected() {
        return cardSelected;
    }

    public void setCardSelected(boolean cardSelected) {
        this.cardSelected = cardSelected;
    }

}
