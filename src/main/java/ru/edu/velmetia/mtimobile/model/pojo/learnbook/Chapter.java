/*
 * Gson model of a chapter entry; ReaderActivity compares its id with the chapter id printed as a
 * decimal string and parses modified with Integer.parseInt.
 */
package ru.edu.velmetia.mtimobile.model.pojo.learnbook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one chapter in a learnbook's local index. progress (0-100) is not in the JSON: the
 * client fills it from the reading state.
 */
public class Chapter {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("weight")
    @Expose
    private String weight;
    @SerializedName("modified")
    @Expose
    private String modified;

    /**
     * Transient, so Gson neither reads nor writes it; it is 0 after parsing until setProgress is
     * called.
     */
    private transient int progress;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getWeight() {
        return weight;
    }

    public String getModified() {
        return modified;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

}
