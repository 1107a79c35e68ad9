/*
 * Gson model of a book in a learnbook index; ReaderActivity walks its chapters to find the one
 * being opened.
 */
package ru.edu.velmetia.mtimobile.model.pojo.learnbook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one book in a learnbook's local index. id and weight are numeric strings.
 */
public class Book {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("weight")
    @Expose
    private String weight;
    /**
     * Starts as an empty list, so a book without chapters iterates as empty; a JSON null replaces
     * it with null.
     */
    @SerializedName("chapters")
    @Expose
    private List<Chapter> chapters = new ArrayList<Chapter>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getWeight() {
        return weight;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

}
