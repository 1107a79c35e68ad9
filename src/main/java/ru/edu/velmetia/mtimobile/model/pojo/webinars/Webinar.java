/*
 * Holds one webinar entry parsed by Gson, with scheduling numbers, flags, links and teacher
 * details, plus two view-state flags that carry no JSON key name. The only constructor copies
 * every field of another Webinar, giving a separate object whose scalar fields can change without
 * touching the source. Accessors read and overwrite fields without checks.
 */
package ru.edu.velmetia.mtimobile.model.pojo.webinars;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Webinar {

    /**
     * With no no-argument constructor, Gson allocates instances without running field
     * initializers, so this list is null rather than empty when the JSON omits the key.
     */
    @Expose
    @SerializedName("description_urls")
    private List<String> descriptionUrls = new ArrayList<String>();

    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("type")
    private String type;
    /**
     * Numbers and flags are primitive int, so a missing key reads as 0 and cannot be told apart
     * from a real 0.
     */
    @Expose
    @SerializedName("timeopen")
    private int timeopen;
    @Expose
    @SerializedName("timelimit")
    private int timelimit;
    @Expose
    @SerializedName("live")
    private int live;
    @Expose
    @SerializedName("in_favorites")
    private int inFavorites;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("isarchive")
    private int isarchive;
    @Expose
    @SerializedName("teacher")
    private String teacher;
    @Expose
    @SerializedName("foto")
    private String foto;

    private boolean isExpanded;
    private boolean isProcessingFavorites;

    /**
     * Throws NullPointerException on a null argument. Strings and scalars are copied, but
     * descriptionUrls is the same list object, so adding to it on the copy also shows on the
     * source.
     */
    public Webinar(Webinar webinar) {
        this.id = webinar.getId();
        this.name = webinar.getName();
        this.type = webinar.getType();
        this.timeopen = webinar.getTimeopen();
        this.timelimit = webinar.getTimelimit();
        this.live = webinar.getLive();
        this.inFavorites = webinar.getInFavorites();
        this.url = webinar.getUrl();
        this.descriptionUrls = webinar.getDescriptionUrls();
        this.isarchive = webinar.getIsarchive();
        this.teacher = webinar.getTeacher();
        this.foto = webinar.getFoto();
        // The view-state flags are copied as well, so a copy keeps the source's expanded and
        // in-progress state.
        this.isExpanded = webinar.isExpanded();
        this.isProcessingFavorites = webinar.isProcessingFavorites();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTimeopen() {
        return timeopen;
    }

    public void setTimeopen(int timeopen) {
        this.timeopen = timeopen;
    }

    public int getTimelimit() {
        return timelimit;
    }

    public void setTimelimit(int timelimit) {
        this.timelimit = timelimit;
    }

    public int getLive() {
        return live;
    }

    public void setLive(int live) {
        this.live = live;
    }

    public int getInFavorites() {
        return inFavorites;
    }

    public void setInFavorites(int inFavorites) {
        this.inFavorites = inFavorites;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getDescriptionUrls() {
        return descriptionUrls;
    }

    public void setDescriptionUrls(List<String> descriptionUrls) {
        this.descriptionUrls = descriptionUrls;
    }

    public int getIsarchive() {
        return isarchive;
    }

    public void setIsarchive(int isarchive) {
        this.isarchive = isarchive;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public boolean isProcessingFavorites() {
        return isProcessingFavorites;
    }

    public void setProcessingFavorites(boolean isProcessingFavorites) {
        this.isProcessingFavorites = isProcessingFavorites;
    }
}
