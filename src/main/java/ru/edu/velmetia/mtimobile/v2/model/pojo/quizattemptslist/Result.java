package ru.edu.velmetia.mtimobile.v2.model.pojo.quizattemptslist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson fills this from one JSON object, binding each field by its SerializedName key, so renaming
 * a field is harmless but changing a key string breaks parsing.
 */
public class Result {

    /**
     * Boxed Integer rather than int, so a missing key leaves null instead of 0; null-check before
     * unboxing.
     */
    @SerializedName("attemptid")
    @Expose
    private Integer attemptid;
    @SerializedName("num")
    @Expose
    private Integer num;
    @SerializedName("maxgrade")
    @Expose
    private Integer maxgrade;
    @SerializedName("sumgrade")
    @Expose
    private Integer sumgrade;
    @SerializedName("timefinish")
    @Expose
    private Integer timefinish;
    /**
     * Unlike the numeric grades, this is kept as a String, holding the server's text as is.
     */
    @SerializedName("mark")
    @Expose
    private String mark;

    /**
     * 
     * @return
     *     The attemptid
     */
    public Integer getAttemptid() {
        return attemptid;
    }

    /**
     * 
     * @param attemptid
     *     The attemptid
     */
    public void setAttemptid(Integer attemptid) {
        this.attemptid = attemptid;
    }

    /**
     * 
     * @return
     *     The num
     */
    public Integer getNum() {
        return num;
    }

    /**
     * 
     * @param num
     *     The num
     */
    public void setNum(Integer num) {
        this.num = num;
    }

    /**
     * 
     * @return
     *     The maxgrade
     */
    public Integer getMaxgrade() {
        return maxgrade;
    }

    /**
     * 
     * @param maxgrade
     *     The maxgrade
     */
    public void setMaxgrade(Integer maxgrade) {
        this.maxgrade = maxgrade;
    }

    /**
     * 
     * @return
     *     The sumgrade
     */
    public Integer getSumgrade() {
        return sumgrade;
    }

    /**
     * 
     * @param sumgrade
     *     The sumgrade
     */
    public void setSumgrade(Integer sumgrade) {
        this.sumgrade = sumgrade;
    }

    /**
     * 
     * @return
     *     The timefinish
     */
    public Integer getTimefinish() {
        return timefinish;
    }

    /**
     * 
     * @param timefinish
     *     The timefinish
     */
    public void setTimefinish(Integer timefinish) {
        this.timefinish = timefinish;
    }

    /**
     * 
     * @return
     *     The mark
     */
    public String getMark() {
        return mark;
    }

    /**
     * 
     * @param mark
     *     The mark
     */
    public void setMark(String mark) {
        this.mark = mark;
    }

}
