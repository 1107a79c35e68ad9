/*
 * Describes one learnbook's user-side state as parsed by Gson: its id, a download URL with a
 * modification stamp, two size figures, and lists of ChaptersUserinfo and UserMark entries. Each
 * field is bound to a JSON key by @SerializedName. The two lists start empty, so absent keys give
 * empty lists; the scalar fields stay null.
 */
package ru.edu.velmetia.mtimobile.model.pojo.learnbook.userinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Result {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("download_url")
    @Expose
    private String downloadUrl;
    @SerializedName("modified")
    @Expose
    private Integer modified;
    @SerializedName("zip_size")
    @Expose
    private Integer zipSize;
    @SerializedName("client_size")
    @Expose
    private Integer clientSize;
    @SerializedName("chapters_userinfo")
    @Expose
    private List<ChaptersUserinfo> chaptersUserinfo = new ArrayList<ChaptersUserinfo>();
    @SerializedName("user_marks")
    @Expose
    private List<UserMark> userMarks = new ArrayList<UserMark>();

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * 
     * @param downloadUrl
     *     The download_url
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * 
     * @return
     *     The modified
     */
    public Integer getModified() {
        return modified;
    }

    /**
     * 
     * @param modified
     *     The modified
     */
    public void setModified(Integer modified) {
        this.modified = modified;
    }

    /**
     * 
     * @return
     *     The zipSize
     */
    public Integer getZipSize() {
        return zipSize;
    }

    /**
     * 
     * @param zipSize
     *     The zip_size
     */
    public void setZipSize(Integer zipSize) {
        this.zipSize = zipSize;
    }

    /**
     * 
     * @return
     *     The clientSize
     */
    public Integer getClientSize() {
        return clientSize;
    }

    /**
     * 
     * @param clientSize
     *     The client_size
     */
    public void setClientSize(Integer clientSize) {
        this.clientSize = clientSize;
    }

    /**
     * 
     * @return
     *     The chaptersUserinfo
     */
    public List<ChaptersUserinfo> getChaptersUserinfo() {
        return chaptersUserinfo;
    }

    /**
     * 
     * @param chaptersUserinfo
     *     The chapters_userinfo
     */
    public void setChaptersUserinfo(List<ChaptersUserinfo> chaptersUserinfo) {
        this.chaptersUserinfo = chaptersUserinfo;
    }

    /**
     * 
     * @return
     *     The userMarks
     */
    public List<UserMark> getUserMarks() {
        return userMarks;
    }

    /**
     * 
     * @param userMarks
     *     The user_marks
     */
    public void setUserMarks(List<UserMark> userMarks) {
        // Passing null replaces the empty default, after which getUserMarks returns null.
        this.userMarks = userMarks;
    }

}
