/*
 * Describes one discussion thread as sent in a JSON object: its identity and forum, counts,
 * creator details, the opening post, the posts of the current page and a list of parent posts.
 * Gson fills every field by its @SerializedName key, and fields with no initializer stay null when
 * their key is missing. The three Post-based members start as a fresh Post or an empty list, so an
 * absent first_post, posts_list or parents_list yields an empty value rather than null. The
 * accessors do no checks or conversions.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumposts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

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
    @SerializedName("answers_count")
    @Expose
    private Integer answersCount;
    /**
     * Stored as a 32-bit Integer. A JSON number beyond the int range or with a fractional part
     * makes Gson fail the parse instead of truncating it.
     */
    @SerializedName("last_post_time")
    @Expose
    private Integer lastPostTime;
    @SerializedName("creator_id")
    @Expose
    private Integer creatorId;
    @SerializedName("creator_lastname")
    @Expose
    private String creatorLastName;
    @SerializedName("creator_firstname")
    @Expose
    private String creatorFirstName;
    /**
     * Kept as the string received; nothing here checks or resolves it.
     */
    @SerializedName("creator_photo")
    @Expose
    private String creatorPhoto;
    @SerializedName("posts_pages_count")
    @Expose
    private Integer postsPagesCount;
    @SerializedName("more_old")
    @Expose
    private Integer moreOld;
    @SerializedName("more_new")
    @Expose
    private Integer moreNew;
    @SerializedName("first_post")
    @Expose
    private Post firstPost = new Post();
    @SerializedName("posts_list")
    @Expose
    private List<Post> postsList = new ArrayList<Post>();
    @SerializedName("parents_list")
    @Expose
    private List<Post> parentsList = new ArrayList<Post>();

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
     *     The forumId
     */
    public Integer getForumId() {
        return forumId;
    }

    /**
     * 
     * @param forumId
     *     The forumid
     */
    public void setForumId(Integer forumId) {
        this.forumId = forumId;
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
     *     The answersCount
     */
    public Integer getAnswersCount() {
        return answersCount;
    }

    /**
     * 
     * @param answersCount
     *     The answers_count
     */
    public void setAnswersCount(Integer answersCount) {
        this.answersCount = answersCount;
    }

    /**
     * 
     * @return
     *     The lastPostTime
     */
    public Integer getLastPostTime() {
        return lastPostTime;
    }

    /**
     * 
     * @param lastPostTime
     *     The last_post_time
     */
    public void setLastPostTime(Integer lastPostTime) {
        this.lastPostTime = lastPostTime;
    }

    /**
     * 
     * @return
     *     The creatorId
     */
    public Integer getCreatorId() {
        return creatorId;
    }

    /**
     * 
     * @param creatorId
     *     The creator_id
     */
    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * 
     * @return
     *     The creatorLastName
     */
    public String getCreatorLastName() {
        return creatorLastName;
    }

    /**
     * 
     * @param creatorLastName
     *     The creator_lastname
     */
    public void setCreatorLastName(String creatorLastName) {
        this.creatorLastName = creatorLastName;
    }

    /**
     * 
     * @return
     *     The creatorFirstName
     */
    public String getCreatorFirstName() {
        return creatorFirstName;
    }

    /**
     * 
     * @param creatorFirstName
     *     The creator_firstname
     */
    public void setCreatorFirstName(String creatorFirstName) {
        this.creatorFirstName = creatorFirstName;
    }

    /**
     * 
     * @return
     *     The creatorPhoto
     */
    public String getCreatorPhoto() {
        return creatorPhoto;
    }

    /**
     * 
     * @param creatorPhoto
     *     The creator_photo
     */
    public void setCreatorPhoto(String creatorPhoto) {
        this.creatorPhoto = creatorPhoto;
    }

    /**
     * 
     * @return
     *     The postsPagesCount
     */
    public Integer getPostsPagesCount() {
        return postsPagesCount;
    }

    /**
     * 
     * @param postsPagesCount
     *     The posts_pages_count
     */
    public void setPostsPagesCount(Integer postsPagesCount) {
        this.postsPagesCount = postsPagesCount;
    }

    /**
     * 
     * @return
     *     The firstPost
     */
    public Post getFirstPost() {
        return firstPost;
    }

    /**
     * 
     * @param firstPost
     *     The first_post
     */
    public void setFirstPost(Post firstPost) {
        this.firstPost = firstPost;
    }

    /**
     * 
     * @return
     *     The postsList
     */
    public List<Post> getPostsList() {
        return postsList;
    }

    /**
     * 
     * @param postsList
     *     The posts_list
     */
    public void setPostsList(List<Post> postsList) {
        this.postsList = postsList;
    }

    /**
     * 
     * @return
     *     The parentsList
     */
    public List<Post> getParentsList() {
        return parentsList;
    }

    /**
     * 
     * @param parentsList
     *     The parents_list
     */
    public void setParentsList(List<Post> parentsList) {
        this.parentsList = parentsList;
    }

    /**
     * Returns null when more_new was absent; unboxing it directly to an int would throw
     * NullPointerException.
     */
    public Integer getMoreNew() {
        return moreNew;
    }

    public void setMoreNew(Integer moreNew) {
        this.moreNew = moreNew;
    }

    public Integer getMoreOld() {
        return moreOld;
    }

    public void setMoreOld(Integer moreOld) {
        this.moreOld = moreOld;
    }
}
