/*
 * Gson holder for a server response's parameter block. Each field maps to the JSON key named in
 * its SerializedName, and Expose marks it for serializers built with
 * excludeFieldsWithoutExposeAnnotation. Boxed types let an absent key stay null rather than zero.
 * The getters and setters read and write the fields directly, with no checks.
 */
package ru.edu.velmetia.mtimobile.model.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Params {

    @SerializedName("request_token")
    @Expose
    private String requestToken;
    @SerializedName("response_token")
    @Expose
    private String responseToken;
    /**
     * Integer rather than int, so a response without this key can be told apart from one that
     * sends zero.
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
     * Filled as the UserInfo class of this same package, whose fields are untyped Object, not the
     * list-based one in the basic package.
     */
    @SerializedName("user_info")
    @Expose
    private UserInfo userInfo;

    /**
     * Long is used because second- or millisecond-based timestamps can exceed the range of
     * Integer.
     */
    @SerializedName("server_timestamp")
    @Expose
    private Long serverTimestamp;
    /**
     * @return The requestToken
     */
    public String getRequestToken() {
        return requestToken;
    }

    /**
     *
     * @param requestToken
     * The request_token
     */
    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    /**
     * Returns the stored string as is; it is null until parsed or set.
     */
    public String getResponseToken() {
        return responseToken;
    }

    public void setResponseToken(String responseToken) {
        this.responseToken = responseToken;
    }

    /**
     *
     * @return The requestTokenActive
     */
    public Integer getRequestTokenActive() {
        return requestTokenActive;
    }

    /**
     *
     * @param requestTokenActive
     * The request_token_active
     */
    public void setRequestTokenActive(Integer requestTokenActive) {
        this.requestTokenActive = requestTokenActive;
    }

    /**
     *
     * @return The userId
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     *
     * @param userId
     * The user_id
     */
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
