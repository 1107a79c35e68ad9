/*
 * Gson model whose result is read as a list of Post objects rather than a single object; the list
 * starts empty and stays empty when the response has no result.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumpostschain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.edu.velmetia.mtimobile.model.pojo.Params;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;

/**
 * Gson model of the parent posts chain response; its result is a JSON array of posts.
 */
public class ForumPostsChain {

    @SerializedName("params")
    @Expose
    private Params params;
    @SerializedName("result")
    @Expose
    private List<Post> result = new ArrayList<Post>();

    public Params getParams() {
        return params;
    }

    public List<Post> getResult() {
        return result;
    }

}
