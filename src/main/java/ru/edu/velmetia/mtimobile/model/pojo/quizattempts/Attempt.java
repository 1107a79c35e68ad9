/*
 * Holds one quiz attempt record as read by Gson: identifiers, a maximum and a summed grade, a
 * finish value and a mark string, each tied to its JSON key. Accessors pass values through with no
 * computation.
 */
package ru.edu.velmetia.mtimobile.model.pojo.quizattempts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Attempt {

    @Expose
    @SerializedName("attemptid")
    private Integer attemptid;
    @Expose
    @SerializedName("num")
    private Integer num;
    /**
     * Grades are boxed Float, so either may be null when absent; a caller computing a share, such
     * as 7.5 of 10 giving 0.75, must check both and guard against a zero maximum.
     */
    @Expose
    @SerializedName("maxgrade")
    private Float maxgrade;
    @Expose
    @SerializedName("sumgrade")
    private Float sumgrade;
    @Expose
    @SerializedName("timefinish")
    private Integer timefinish;
    @Expose
    @SerializedName("mark")
    private String mark;

    public Integer getAttemptid() {
        return attemptid;
    }

    public void setAttemptid(Integer attemptid) {
        this.attemptid = attemptid;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public Float getMaxgrade() {
        return maxgrade;
    }

    public void setMaxgrade(Float maxgrade) {
        this.maxgrade = maxgrade;
    }

    public Float getSumgrade() {
        return sumgrade;
    }

    public void setSumgrade(Float sumgrade) {
        this.sumgrade = sumgrade;
    }

    public Integer getTimefinish() {
        return timefinish;
    }

    public void setTimefinish(Integer timefinish) {
        this.timefinish = timefinish;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

}
