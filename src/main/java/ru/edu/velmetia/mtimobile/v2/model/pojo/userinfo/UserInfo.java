/*
 * Wraps a user info response: the request params and the account under "result". It does not
 * implement MtiResponseInterface and has no "exception" field, so Gson skips an error object in
 * the JSON.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.userinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ru.edu.velmetia.mtimobile.v2.model.pojo.Params;

/**
 * Gson model of the user info response.
 */
public class UserInfo {

    @SerializedName("params")
    @Expose
    private Params params;
    @SerializedName("result")
    @Expose
    private Account result;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public Account getResult() {
        return result;
    }

    public void setResult(Account result) {
        this.result = result;
    }

}
