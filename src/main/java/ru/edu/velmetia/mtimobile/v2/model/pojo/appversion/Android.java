/*
 * Holds the version number from the "number" key; an absent key leaves the primitive int at 0.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.appversion;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the latest Android app version.
 */
public class Android {

    @SerializedName("number")
    @Expose
    private int number;

    public int getNumber() {
        return number;
    }

}
