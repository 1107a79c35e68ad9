/*
 * Holds the error code that a server response sends under its "exception" key; the field stays
 * null when "errorcode" is absent.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the "exception" object of a server response.
 */
public class JsonException {

    @SerializedName("errorcode")
    @Expose
    private String errorcode;

    public String getErrorcode() {
        return errorcode;
    }

}
