/*
 * Gson model of a discussion summary: counts, creator fields, a share URL and three nested parts
 * built from Post and Attachment. Gson creates the object through its default constructor, so the
 * initializers run first. A response without first_post, popular_list or attachments therefore
 * yields an empty Post or empty lists rather than null. An explicit JSON null still replaces them
 * with null.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;

/**
 * Gson model of a discussion summary: its first post, the popular answers and the attachments.
 */
public class Result {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("forumid")
    @Expose
    private Integer forumId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("share_url")
    @Expose
    private String shareUrl;
    @SerializedName("answers_count")
    @Expose
    private Integer answersCount;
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
    /**
     * An empty Post has every field null, so its id or message read back as null.
     */
    @SerializedName("first_post")
    @Expose
    private Post firstPost = new Post();
    @SerializedName("popular_list")
    @Expose
    private List<Post> popularList = new ArrayList<Post>();
    /**
     * Each entry carries its own download link, read through Attachment.getLink.
     */
    @SerializedName("attachments")
    @Expose
    private List<Attachment> attachments = new ArrayList<Attachment>();

    public Integer getId() {
        return id;
    }

    public Integer getForumId() {
        return forumId;
    }

    public String getName() {
        return name;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public Integer getAnswersCount() {
        return answersCount;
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

    public Post getFirstPost() {
        return firstPost;
    }

    public List<Post> getPopularList() {
        return popularList;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

}
