/*
 * Models a learnbook content record as parsed by Gson: an id (lbid), a modification stamp, grade
 * and weight figures, and the list of Module entries. Each field is bound to its JSON key by
 * @SerializedName, and the class only stores and returns what was parsed. Only modules has a
 * default; the five Integer fields stay null for missing keys.
 */
package ru.edu.velmetia.mtimobile.model.pojo.learnbook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LearnbookContentRest {

    @SerializedName("lbid")
    @Expose
    private Integer lbid;
    @SerializedName("timemodified")
    @Expose
    private Integer timemodified;
    @SerializedName("finalgrade")
    @Expose
    private Integer finalgrade;
    /**
     * finalweightpart and finalweight are separate keys and are never combined here; any ratio or
     * sum between them is left to callers.
     */
    @SerializedName("finalweightpart")
    @Expose
    private Integer finalweightpart;
    @SerializedName("finalweight")
    @Expose
    private Integer finalweight;
    @SerializedName("modules")
    @Expose
    private List<Module> modules = new ArrayList<Module>();

    /**
     * 
     * @return
     *     The lbid
     */
    public Integer getLbid() {
        return lbid;
    }

    /**
     * 
     * @param lbid
     *     The lbid
     */
    public void setLbid(Integer lbid) {
        this.lbid = lbid;
    }

    /**
     * 
     * @return
     *     The timemodified
     */
    public Integer getTimemodified() {
        return timemodified;
    }

    /**
     * 
     * @param timemodified
     *     The timemodified
     */
    public void setTimemodified(Integer timemodified) {
        this.timemodified = timemodified;
    }

    /**
     * 
     * @return
     *     The finalgrade
     */
    public Integer getFinalgrade() {
        return finalgrade;
    }

    /**
     * 
     * @param finalgrade
     *     The finalgrade
     */
    public void setFinalgrade(Integer finalgrade) {
        this.finalgrade = finalgrade;
    }

    /**
     * 
     * @return
     *     The finalweightpart
     */
    public Integer getFinalweightpart() {
        return finalweightpart;
    }

    /**
     * 
     * @param finalweightpart
     *     The finalweightpart
     */
    public void setFinalweightpart(Integer finalweightpart) {
        this.finalweightpart = finalweightpart;
    }

    /**
     * 
     * @return
     *     The finalweight
     */
    public Integer getFinalweight() {
        return finalweight;
    }

    /**
     * 
     * @param finalweight
     *     The finalweight
     */
    public void setFinalweight(Integer finalweight) {
        this.finalweight = finalweight;
    }

    /**
     * 
     * @return
     *     The modules
     */
    public List<Module> getModules() {
        return modules;
    }

    /**
     * 
     * @param modules
     *     The modules
     */
    public void setModules(List<Module> modules) {
        this.modules = modules;
    }

}
