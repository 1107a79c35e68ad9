/*
 * Holds one quiz question as read by Gson, with its text, several integer attributes and its list
 * of TestAnswer options, plus a bookmark flag kept only on the device side. Accessors read and
 * replace fields without checks.
 */
package ru.edu.velmetia.mtimobile.model.pojo.quiz;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TestQuestion {

    @Expose
    @SerializedName("text")
    private String text;
    @Expose
    @SerializedName("usageid")
    private Integer usageid;
    @Expose
    @SerializedName("slotid")
    private Integer slotid;
    @Expose
    @SerializedName("single")
    private Integer single;
    @Expose
    @SerializedName("steps")
    private Integer steps;
    /**
     * Declared as ArrayList, so the setter demands that type while the getter hands out this same
     * list as a List; edits made through the getter change this question.
     */
    @Expose
    @SerializedName("answers")
    private ArrayList<TestAnswer> answers = new ArrayList<TestAnswer>();

    // Закладка
    private transient boolean bookmarked = false;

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

    public List<TestAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<TestAnswer> answers) {
        this.answers = answers;
    }

    /**
     * The bookmark field is transient, so Gson skips it in both directions: a freshly parsed
     * question starts unbookmarked and the flag is never written out.
     */
    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }
}
