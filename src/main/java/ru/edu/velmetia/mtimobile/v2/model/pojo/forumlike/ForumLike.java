/*
 * Response model for a forum-like request. It carries the shared params and exception blocks
 * required by MtiResponseInterface, plus a result payload. Gson fills all three from the "params",
 * "exception" and "result" keys.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.forumlike;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ru.edu.velmetia.mtimobile.v2.model.pojo.JsonException;
import ru.edu.velmetia.mtimobile.v2.model.pojo.MtiResponseInterface;
import ru.edu.velmetia.mtimobile.v2.model.pojo.Params;

public class ForumLike implements MtiResponseInterface {
    @SerializedName("params")
    @Expose
    private Params params;
    /**
     * The JSON key is "exception", while the field and getter use the name jsonException.
     */
    @SerializedName("exception")
    @Expose
    private JsonException jsonException;
    /**
     * Like the other fields, it stays null when its key is absent from the response.
     */
    @SerializedName("result")
    @Expose
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public Params getParams() {
        return params;
    }

    @Override
    public JsonException getJsonException() {
        return jsonException;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public void setJsonException(JsonException jsonException) {
        this.jsonException = jsonException;
    }
}
