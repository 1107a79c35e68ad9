/*
 * Pairs a placeholder string with the text meant to take its place. Both are plain strings read
 * from the "placeholder" and "source" keys, and both are null when absent.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.quiz;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a text resource: every placeholder in the question HTML is replaced by source.
 */
public class Resource {

    @SerializedName("placeholder")
    @Expose
    private String placeholder;
    @SerializedName("source")
    @Expose
    private String source;

    public String getPlaceholder() {
        return placeholder;
    }

    public String getSource() {
        return source;
    }

}
