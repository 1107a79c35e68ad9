package ru.edu.velmetia.mtimobile.model.pojo.quiz;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a text resource of a quiz question: the placeholder is replaced by source.
 */
public class TestResource {

    @Expose
    @SerializedName("placeholder")
    private String placeholder;
    @Expose
    @SerializedName("source")
    private String source;

    public String getPlaceholder() {
        return placeholder;
    }

    public String getSource() {
        return source;
    }

}
