/*
 * Gson-mapped quiz question with its text, integer ids and counters, and its list of Answer
 * objects. It also has a bookmark flag that exists only in memory.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.quiz;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Question {

    @SerializedName("text")
    @Expose
    private String text;

    /**
     * Being transient, Gson neither reads nor writes this field. It is false after parsing and is
     * only set through setBookmarked.
     */
    private transient boolean bookmarked;

    @SerializedName("usageid")
    @Expose
    private Integer usageid;
    @SerializedName("slotid")
    @Expose
    private Integer slotid;
    /**
     * Kept as the raw Integer from JSON rather than a boolean. It may be null when the key is
     * missing.
     */
    @SerializedName("single")
    @Expose
    private Integer single;
    @SerializedName("steps")
    @Expose
    private Integer steps;
    /**
     * Null, not empty, when "answers" is absent. The setter stores the given list and the getter
     * returns that same list, so changes made through either are shared.
     */
    @SerializedName("answers")
    @Expose
    private List<Answer> answers = null;

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getUsageid() {
        return usageid;
    }

    public void setUsageid(Integer usageid) {
        this.usageid = usageid;
    }

    public Integer getSlotid() {
        return slotid;
    }

    public void setSlotid(Integer slotid) {
        this.slotid = slotid;
    }

    public Integer getSingle() {
        return single;
    }

    public void setSingle(Integer single) {
        this.single = single;
    }

    public Integer getSteps() {
        return steps;
    }

    public void setSteps(Integer steps) {
        this.steps = steps;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }
}
