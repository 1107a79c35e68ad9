/*
 * Read-only Gson model of an attachment's name, size in a Long and download link, each null when
 * absent from the JSON.
 */
package ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a file attached to a discussion. link is the download URL.
 */
public class Attachment {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("filesize")
    @Expose
    private Long fileSize;
    @SerializedName("link")
    @Expose
    private String link;

    public String getName() {
        return name;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getLink() {
        return link;
    }

}
