package ru.edu.velmetia.mtimobile.model.pojo.learnbook.userinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the learnbook user info response.
 */
public class LearnbookUserInfo {

    @SerializedName("result")
    @Expose
    private Result result;

    public Result getResult() {
        return result;
    }

}
