/*
 * Gson model of a forum category plus transient tree links that Gson neither reads nor writes. The
 * child lists are returned as the live objects, so the tree is filled by adding to them.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumcategory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one forum category. The parent and the child lists are not in the JSON: the
 * client builds the tree from parentid and categoryid.
 */
public class Category {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("parentid")
    @Expose
    private Integer parentid;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("description")
    @Expose
    private String description;

    /**
     * null for a top-level category, or until setParentCategory is called.
     */
    private transient Category parentCategory;
    /**
     * Gson builds the object through the default constructor, so both lists start empty rather
     * than null.
     */
    private transient List<Category> categoriesList = new ArrayList<Category>();
    private transient List<Forum> forumsList = new ArrayList<Forum>();

    public Integer getId() {
        return id;
    }

    public Integer getParentid() {
        return parentid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Category getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(Category parentCategory) {
        this.parentCategory = parentCategory;
    }

    public List<Category> getCategoriesList() {
        return categoriesList;
    }

    public List<Forum> getForumsList() {
        return forumsList;
    }

}
