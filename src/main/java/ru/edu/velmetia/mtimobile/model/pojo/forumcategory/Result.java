/*
 * Holds the forums and categories lists that Gson reads from a JSON object, with each key bound to
 * a field by @SerializedName, so the Java field names can change without affecting parsing.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumcategory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Result {

    @SerializedName("forums_list")
    @Expose
    private List<Forum> forum = new ArrayList<Forum>();
    @SerializedName("categories_list")
    @Expose
    private List<Category> category = new ArrayList<Category>();

    /**
     * 
     * @return
     *     The forum
     */
    public List<Forum> getForumsList() {
        return forum;
    }

    /**
     * 
     * @param forum
     *     The forums_list
     */
    public void setForumsList(List<Forum> forum) {
        this.forum = forum;
    }

    /**
     * 
     * @return
     *     The category
     */
    public List<Category> getCategoriesList() {
        return category;
    }

    /**
     * 
     * @param category
     *     The category
     */
    public void setCategoriesList(List<Category> category) {
        this.category = category;
    }

}
