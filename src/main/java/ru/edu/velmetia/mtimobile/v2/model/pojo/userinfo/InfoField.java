/*
 * One name-value pair of the profile, taken from the "name" and "value" keys. Both are read-only
 * here and null when absent.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.userinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one profile field.
 */
public class InfoField {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("value")
    @Expose
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
