/*
 * Holds one learnbook entry as Gson reads it from JSON, each field bound to the key named in its
 * SerializedName annotation rather than to its Java name. There is no logic: each getter returns
 * the stored value and each setter overwrites it, with no checks, so any rules on values are up to
 * callers. Instances come from the implicit no-argument constructor, which Gson can call before
 * filling the fields.
 */
package ru.edu.velmetia.mtimobile.model.pojo.learnbookslist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Learnbook {

    /**
     * Numeric fields are boxed Integer, so a key absent from the JSON leaves null here; unboxing
     * such a value into an int throws NullPointerException, so callers must test for null first.
     */
    @Expose
    @SerializedName("mobile_not_supported")
    private Integer mobileNotSupported;
    @Expose
    @SerializedName("disciplinecat_id")
    private Integer disciplinecatId;
    @Expose
    @SerializedName("control")
    private String control;
    @Expose
    @SerializedName("grade")
    private String grade;
    /**
     * The date arrives and stays as a plain string; nothing here parses it or checks its format.
     */
    @Expose
    @SerializedName("date")
    private String date;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("weight")
    private Integer weight;
    @Expose
    @SerializedName("modified")
    private Integer modified;
    /**
     * Both size fields keep the JSON value as a string, so any comparison or sum needs the caller
     * to convert it to a number first.
     */
    @Expose
    @SerializedName("zip_size")
    private String zipSize;
    @Expose
    @SerializedName("client_size")
    private String clientSize;
    /**
     * Stored exactly as received and returned unchanged by its getter; this class does no checks
     * on the address.
     */
    @Expose
    @SerializedName("download_url")
    private String downloadUrl;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("available")
    private Integer available;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAvailable() {
        return available;
    }

    public void setAvailable(Integer available) {
        this.available = available;
    }

    public Integer getMobileNotSupported() {
        return mobileNotSupported;
    }

    public void setMobileNotSupported(Integer mobileNotSupported) {
        this.mobileNotSupported = mobileNotSupported;
    }

    public Integer getDisciplinecatId() {
        return disciplinecatId;
    }

    public void setDisciplinecatId(Integer disciplinecatId) {
        this.disciplinecatId = disciplinecatId;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getModified() {
        return modified;
    }

    public void setModified(Integer modified) {
        this.modified = modified;
    }

    public String getZipSize() {
        return zipSize;
    }

    public void setZipSize(String zipSize) {
        this.zipSize = zipSize;
    }

    public String getClientSize() {
        return clientSize;
    }

    public void setClientSize(String clientSize) {
        this.clientSize = clientSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

}
