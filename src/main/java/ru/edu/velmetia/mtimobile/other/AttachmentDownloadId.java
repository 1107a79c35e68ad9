package ru.edu.velmetia.mtimobile.other;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model pairing a forum attachment URL with its DownloadManager id.
 */
public class AttachmentDownloadId {

    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("url")
    private String url;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
