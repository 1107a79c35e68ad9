/*
 * Gson-mapped model of the params block returned by MtiResponseInterface.getParams. It holds
 * request and response tokens, the current user and page data, nested UserInfo, and a server
 * timestamp.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Params {

    /**
     * Each SerializedName sets the JSON key. Expose only matters when Gson is built to skip fields
     * without it. All fields are boxed, so a missing key leaves null rather than 0.
     */
    @SerializedName("request_token")
    @Expose
    private String requestToken;
    @SerializedName("response_token")
    @Expose
    private String responseToken;
    /**
     * Sent as an Integer, not a boolean; callers must check for null before comparing its value.
     */
    @SerializedName("request_token_active")
    @Expose
    private Integer requestTokenActive;
    @SerializedName("user_id")
    @Expose
    private Integer userId;
    @SerializedName("page_title")
    @Expose
    private String pageTitle;
    @SerializedName("back_button_title")
    @Expose
    private String backButtonTitle;
    /**
     * The nested JSON object is parsed into UserInfo and stays null when the key is absent.
     */
    @SerializedName("user_info")
    @Expose
    private UserInfo userInfo;
    /**
     * Long keeps large numeric values from overflowing; it is null when the server omits it.
     */
    @SerializedName("server_timestamp")
    @Expose
    private Long serverTimestamp;

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public String getResponseToken() {
        return responseToken;
    }

    public void setResponseToken(String responseToken) {
        this.responseToken = responseToken;
    }

    public Integer getRequestTokenActive() {
        return requestTokenActive;
    }

    public void setRequestTokenActive(Integer requestTokenActive) {
        this.requestTokenActive = requestTokenActive;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getBackButtonTitle() {
        return backButtonTitle;
    }

    public void setBackButtonTitle(String backButtonTitle) {
        this.backButtonTitle = backButtonTitle;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Long getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(Long serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

}
