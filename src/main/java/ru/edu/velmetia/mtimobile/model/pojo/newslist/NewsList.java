package ru.edu.velmetia.mtimobile.model.pojo.newslist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the news list response.
 */
public class NewsList {

    @Expose
    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

}
