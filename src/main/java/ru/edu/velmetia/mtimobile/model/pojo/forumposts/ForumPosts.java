/*
 * Gson wrapper of the forum posts response with a params object and a result object of this
 * package's Result type, each null when absent.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumposts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ru.edu.velmetia.mtimobile.model.pojo.Params;

/**
 * Gson model of the forum posts response.
 */
public class ForumPosts {

    @SerializedName("params")
    @Expose
    private Params params;
    @SerializedName("result")
    @Expose
    private Result result;

    public Params getParams() {
        return params;
    }

    public Result getResult() {
        return result;
    }

}
