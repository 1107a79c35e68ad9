/*
 * Holds the fields of one download (id, source URI, total size, destination path, title and a
 * modified value) behind getters and setters with no checks. Unset values default to id -1, size
 * 0, modified 0 and empty strings.
 */
package ru.edu.velmetia.mtimobile.downloadmanager;

public class DownloadUnit {

    private int downloadId = -1;
    /**
     * Unlike the destination and title, which start empty, the URI starts null, so reading it
     * before it is set returns null.
     */
    private String downloadUri = null;
    private long downloadBytesTotal = 0;
    private String downloadDestination = "";
    private String downloadTitle = "";
    private int downloadModified = 0;

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public String getDownloadUri() {
        return downloadUri;
    }

    public void setDownloadUri(String downloadUri) {
        this.downloadUri = downloadUri;
    }

    public long getDownloadBytesTotal() {
        return downloadBytesTotal;
    }

    public void setDownloadBytesTotal(long downloadBytesTotal) {
        this.downloadBytesTotal = downloadBytesTotal;
    }

    public String getDownloadDestination() {
        return downloadDestination;
    }

    public void setDownloadDestination(String downloadDestination) {
        this.downloadDestination = downloadDestination;
    }

    public String getDownloadTitle() {
        return downloadTitle;
    }

    public void setDownloadTitle(String downloadTitle) {
        this.downloadTitle = downloadTitle;
    }

    public int getDownloadModified () {
        return downloadModified;
    }

    public void setDownloadModified (int downloadModified){
        this.downloadModified = downloadModified;
    }
}
