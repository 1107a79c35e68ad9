/*
 * Gson wrapper of the new post response holding only a result object of this package's Result
 * type, null when absent.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumsendpost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the response to a new post.
 */
public class NewPostResponse {

    @SerializedName("result")
    @Expose
    private Result result;

    public Result getResult() {
        return result;
    }

}
