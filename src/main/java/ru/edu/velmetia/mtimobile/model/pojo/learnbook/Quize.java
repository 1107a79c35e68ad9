package ru.edu.velmetia.mtimobile.model.pojo.learnbook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one quiz entry in a learnbook.
 */
public class Quize {
    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * Kept as a String, so a JSON number here is read as its text rather than failing.
     */
    @SerializedName("step")
    @Expose
    private String step;
    @SerializedName("weightpart")
    @Expose
    private Integer weightpart;
    @SerializedName("weight")
    @Expose
    private Integer weight;
    /**
     * Boxed Boolean with three states, null when the key is missing. Compare with Boolean.TRUE
     * instead of unboxing.
     */
    @SerializedName("access")
    @Expose
    private Boolean access;
    /**
     * Whole-number grade, null when missing. A fractional value in the JSON makes the parse fail.
     */
    @SerializedName("grade")
    @Expose
    private Integer grade;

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
     *     The step
     */
    public String getStep() {
        return step;
    }

    /**
     *
     * @param step
     *     The step
     */
    public void setStep(String step) {
        this.step = step;
    }

    /**
     *
     * @return
     *     The weightpart
     */
    public Integer getWeightpart() {
        return weightpart;
    }

    /**
     *
     * @param weightpart
     *     The weightpart
     */
    public void setWeightpart(Integer weightpart) {
        this.weightpart = weightpart;
    }

    /**
     *
     * @return
     *     The weight
     */
    public Integer getWeight() {
        return weight;
    }

    /**
     *
     * @param weight
     *     The weight
     */
    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    /**
     *
     * @return
     *     The access
     */
    public Boolean getAccess() {
        return access;
    }

    /**
     *
     * @param access
     *     The access
     */
    public void setAccess(Boolean access) {
        this.access = access;
    }

    /**
     *
     * @return
     *     The grade
     */
    public Integer getGrade() {
        return grade;
    }

    /**
     *
     * @param grade
     *     The grade
     */
    public void setGrade(Integer grade) {
        this.grade = grade;
    }
}
