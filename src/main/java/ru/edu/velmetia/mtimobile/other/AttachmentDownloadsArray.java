/*
 * Gson-mapped holder for the list of AttachmentDownloadId kept under the JSON key
 * downloadedAttachments. The field starts as an empty ArrayList, so a newly constructed object
 * returns an empty list, not null.
 */
package ru.edu.velmetia.mtimobile.other;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDownloadsArray {

    @Expose
    @SerializedName("downloadedAttachments")
    private List<AttachmentDownloadId> downloadedAttachments = new ArrayList<>();

    /**
     *
     * @return
     * The downloadedAttachments
     */
    public List<AttachmentDownloadId> getDownloadedAttachments() {
        return downloadedAttachments;
    }

    /**
     *
     * @param downloadedAttachments
     * The downloadedAttachments
     */
    public void setDownloadedAttachments(List<AttachmentDownloadId> downloadedAttachments) {
        // Keeps the given list itself, not a copy, so later changes made by the caller show
        // through the getter.
        this.downloadedAttachments = downloadedAttachments;
    }
}
