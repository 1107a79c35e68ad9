/*
 * Holds per-chapter reading data parsed by Gson: a chapter id, lists of viewed and read versions,
 * a stop position given as a part and an index path, and an edit stamp. Fields match JSON keys
 * through @SerializedName. The two lists start empty and the other fields are null until set.
 */
package ru.edu.velmetia.mtimobile.model.pojo.learnbook.userinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChaptersUserinfo {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("viewed_versions")
    @Expose
    private List<String> viewedVersions = new ArrayList<String>();
    @SerializedName("readed_versions")
    @Expose
    private List<Object> readedVersions = new ArrayList<Object>();
    @SerializedName("stop_reader_part")
    @Expose
    private Float stopReaderPart;
    @SerializedName("stop_reader_index_path")
    @Expose
    private String stopReaderIndexPath;
    @SerializedName("edit_time")
    @Expose
    private Integer editTime;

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
     *     The viewedVersions
     */
    public List<String> getViewedVersions() {
        return viewedVersions;
    }

    /**
     * 
     * @param viewedVersions
     *     The viewed_versions
     */
    public void setViewedVersions(List<String> viewedVersions) {
        this.viewedVersions = viewedVersions;
    }

    /**
     * 
     * @return
     *     The readedVersions
     */
    public List<Object> getReadedVersions() {
        return readedVersions;
    }

    /**
     * 
     * @param readedVersions
     *     The readed_versions
     */
    public void setReadedVersions(List<Object> readedVersions) {
        this.readedVersions = readedVersions;
    }

    /**
     * 
     * @return
     *     The stopReaderPart
     */
    public Float getStopReaderPart() {
        return stopReaderPart;
    }

    /**
     * 
     * @param stopReaderPart
     *     The stop_reader_part
     */
    public void setStopReaderPart(Float stopReaderPart) {
        this.stopReaderPart = stopReaderPart;
    }

    /**
     * 
     * @return
     *     The stopReaderIndexPath
     */
    public String getStopReaderIndexPath() {
        return stopReaderIndexPath;
    }

    /**
     * 
     * @param stopReaderIndexPath
     *     The stop_reader_index_path
     */
    public void setStopReaderIndexPath(String stopReaderIndexPath) {
        this.stopReaderIndexPath = stopReaderIndexPath;
    }

    /**
     * 
     * @return
     *     The editTime
     */
    public Integer getEditTime() {
        return editTime;
    }

    /**
     * 
     * @param editTime
     *     The edit_time
     */
    public void setEditTime(Integer editTime) {
        this.editTime = editTime;
    }

}
