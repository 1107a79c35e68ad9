/*
 * Holds a JSON response that Gson fills from three keys: "result" as the payload, "params", and
 * "exception". Callers can read the params and exception through the interface methods, in the
 * same way as for other implementations, and any key missing from the JSON leaves its field null.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.useravatarupload;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ru.edu.velmetia.mtimobile.v2.model.pojo.JsonException;
import ru.edu.velmetia.mtimobile.v2.model.pojo.MtiResponseInterface;
import ru.edu.velmetia.mtimobile.v2.model.pojo.Params;

public class UploadUserAvatar implements MtiResponseInterface {

    @SerializedName("result")
    @Expose
    private Result result;

    @SerializedName("params")
    @Expose
    private Params params;

    /**
     * The Java name differs from the JSON key "exception", so the annotation supplies the key.
     */
    @SerializedName("exception")
    @Expose
    private JsonException jsonException;

    /**
     *
     * @return
     * The result
     */
    public Result getResult() {
        return result;
    }

    /**
     *
     * @param result
     * The result
     */
    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * Returns null when the response had no "exception" key.
     */
    @Override
    public JsonException getJsonException() {
        return jsonException;
    }

    public void setJsonException(JsonException jsonException) {
        this.jsonException = jsonException;
    }
}
