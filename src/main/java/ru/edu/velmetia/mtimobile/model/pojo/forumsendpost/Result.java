/*
 * Pairs two nested payloads, a discussion and its posts, which Gson reads from the discussion and
 * posts keys of a JSON object.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumsendpost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Result {

    @SerializedName("discussion")
    @Expose
    private ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion.Result discussion;
    @SerializedName("posts")
    @Expose
    private ru.edu.velmetia.mtimobile.model.pojo.forumposts.Result posts;

    /**
     * 
     * @return
     *     The discussion
     */
    public ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion.Result getDiscussion() {
        return discussion;
    }

    /**
     * 
     * @param discussion
     *     The discussion
     */
    public void setDiscussion(ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion.Result discussion) {
        this.discussion = discussion;
    }

    /**
     * 
     * @return
     *     The posts
     */
    public ru.edu.velmetia.mtimobile.model.pojo.forumposts.Result getPosts() {
        return posts;
    }

    /**
     * 
     * @param posts
     *     The posts
     */
    public void setPosts(ru.edu.velmetia.mtimobile.model.pojo.forumposts.Result posts) {
        this.posts = posts;
    }

}
