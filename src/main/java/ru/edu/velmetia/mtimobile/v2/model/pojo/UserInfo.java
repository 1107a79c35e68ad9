/*
 * Gson-mapped lists of integer ids for unviewed news and unread helpdesk subjects. It is nested
 * inside Params.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserInfo {

    /**
     * Null, not empty, when the key is missing. The getters return the stored list itself, not a
     * copy.
     */
    @SerializedName("unviewed_news")
    @Expose
    private List<Integer> unviewedNews = null;

    @SerializedName("unread_helpdesk_subjects")
    @Expose
    private List<Integer> unreadHelpdeskSubjects = null;

    public List<Integer> getUnviewedNews() {
        return unviewedNews;
    }

    public void setUnviewedNews(List<Integer> unviewedNews) {
        this.unviewedNews = unviewedNews;
    }

    public List<Integer> getUnreadHelpdeskSubjects() {
        return unreadHelpdeskSubjects;
    }

    public void setUnreadHelpdeskSubjects(List<Integer> unreadHelpdeskSubjects) {
        this.unreadHelpdeskSubjects = unreadHelpdeskSubjects;
    }

}
