/*
 * Plain Gson data holder for one answer option of a quiz question: its text, its order number and
 * whether it is selected, with pass-through accessors.
 */
package ru.edu.velmetia.mtimobile.model.pojo.quiz;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TestAnswer {

    @Expose
    @SerializedName("text")
    private String text;
    @Expose
    @SerializedName("ordernum")
    private Integer ordernum;
    /**
     * Boxed Boolean: null when the key is absent, so Boolean.TRUE.equals(getSelected()) avoids an
     * unboxing exception.
     */
    @Expose
    @SerializedName("selected")
    private Boolean selected;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getOrdernum() {
        return ordernum;
    }

    public void setOrdernum(Integer ordernum) {
        this.ordernum = ordernum;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

}
