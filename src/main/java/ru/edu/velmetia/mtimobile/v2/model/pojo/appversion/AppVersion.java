/*
 * Wraps the response's "android" object, so the version is read as getAndroid().getNumber();
 * getAndroid() returns null when the key is absent.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.appversion;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ru.edu.velmetia.mtimobile.v2.arch.ResponseInterface;

/**
 * Gson model of the api/getAppVersion.php response.
 */
public class AppVersion implements ResponseInterface {

    @SerializedName("android")
    @Expose
    private Android android;

    public Android getAndroid() {
        return android;
    }

}
