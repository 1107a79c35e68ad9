/*
 * Gson-mapped quiz answer with its text, an order number and whether it is selected.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.quiz;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Answer {

    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("ordernum")
    @Expose
    private Integer ordernum;
    /**
     * A boxed Boolean, and isSelected returns it as is; it is null when the key is missing, so
     * check it before unboxing.
     */
    @SerializedName("selected")
    @Expose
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

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

}
