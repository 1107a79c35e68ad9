/*
 * Envelope for the last-posts response. Its params and optional error are read through
 * MtiResponseInterface, and the profile page sits in result.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ru.edu.velmetia.mtimobile.v2.model.pojo.JsonException;
import ru.edu.velmetia.mtimobile.v2.model.pojo.MtiResponseInterface;
import ru.edu.velmetia.mtimobile.v2.model.pojo.Params;

/**
 * Response with one page of a user's last posts. The Java field jsonException maps to the JSON key
 * "exception".
 */
public class UserLastPosts implements MtiResponseInterface {

    @SerializedName("params")
    @Expose
    private Params params;
    /**
     * Null unless the JSON has an "exception" object.
     */
    @SerializedName("exception")
    @Expose
    private JsonException jsonException;
    /**
     * Null when "result" is absent; check it before reading the page.
     */
    @SerializedName("result")
    @Expose
    private Result result;

    public Result getResult() {
        return result;
    }

    @Override
    public Params getParams() {
        return params;
    }

    @Override
    public JsonException getJsonException() {
        return jsonException;
    }

}
