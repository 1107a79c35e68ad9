/*
 * Groups two token strings, a token-active number, a user id, two display titles and a nested
 * UserInfo object, as Gson parses them from one JSON object. Each field is filled from the JSON
 * key named in its @SerializedName. No field has a default, so any key the JSON omits leaves its
 * field null, including userInfo.
 */
package ru.edu.velmetia.mtimobile.model.pojo.learnbook.userinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Params {

    @SerializedName("request_token")
    @Expose
    private String requestToken;
    @SerializedName("response_token")
    @Expose
    private String responseToken;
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
    @SerializedName("user_info")
    @Expose
    private UserInfo userInfo;

    /**
     * 
     * @return
     *     The requestToken
     */
    public String getRequestToken() {
        return requestToken;
    }

    /**
     * 
     * @param requestToken
     *     The request_token
     */
    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    /**
     * 
     * @return
     *     The responseToken
     */
    public String getResponseToken() {
        return responseToken;
    }

    /**
     * 
     * @param responseToken
     *     The response_token
     */
    public void setResponseToken(String responseToken) {
        this.responseToken = responseToken;
    }

    /**
     * 
     * @return
     *     The requestTokenActive
     */
    public Integer getRequestTokenActive() {
        return requestTokenActive;
    }

    /**
     * 
     * @param requestTokenActive
     *     The request_token_active
     */
    public void setRequestTokenActive(Integer requestTokenActive) {
        this.requestTokenActive = requestTokenActive;
    }

    /**
     * 
     * @return
     *     The userId
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     * 
     * @param userId
     *     The user_id
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * 
     * @return
     *     The pageTitle
     */
    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * 
     * @param pageTitle
     *     The page_title
     */
    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    /**
     * 
     * @return
     *     The backButtonTitle
     */
    public String getBackButtonTitle() {
        return backButtonTitle;
    }

    /**
     * 
     * @param backButtonTitle
     *     The back_button_title
     */
    public void setBackButtonTitle(String backButtonTitle) {
        this.backButtonTitle = backButtonTitle;
    }

    /**
     * 
     * @return
     *     The userInfo
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 
     * @param userInfo
     *     The user_info
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

}
