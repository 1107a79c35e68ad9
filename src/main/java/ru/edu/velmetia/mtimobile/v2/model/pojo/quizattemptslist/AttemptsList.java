/*
 * Carries the list of a user's quiz attempts along with the params and optional error object,
 * which are read through the MtiResponseInterface getters.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.quizattemptslist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.edu.velmetia.mtimobile.v2.model.pojo.JsonException;
import ru.edu.velmetia.mtimobile.v2.model.pojo.MtiResponseInterface;
import ru.edu.velmetia.mtimobile.v2.model.pojo.Params;

/**
 * Response to a finished quiz attempt: the list of the user's attempts. The Java field
 * jsonException maps to the JSON key "exception".
 */
public class AttemptsList implements MtiResponseInterface {

    @SerializedName("params")
    @Expose
    private Params params;
    @SerializedName("exception")
    @Expose
    private JsonException jsonException;
    /**
     * Result resolves to this package's own Result type. Because of the initializer, the list is
     * empty rather than null when the "result" key is absent.
     */
    @SerializedName("result")
    @Expose
    private List<Result> result = new ArrayList<Result>();

    @Override
    public Params getParams() {
        return params;
    }

    @Override
    public JsonException getJsonException() {
        return jsonException;
    }

}
