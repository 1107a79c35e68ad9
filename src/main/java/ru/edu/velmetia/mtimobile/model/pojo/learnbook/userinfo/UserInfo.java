/*
 * Holds two lists, unviewed news and unread helpdesk subjects, that Gson reads from a JSON object.
 * Each starts empty, so missing keys give empty lists.
 */
package ru.edu.velmetia.mtimobile.model.pojo.learnbook.userinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {

    @SerializedName("unviewed_news")
    @Expose
    private List<Object> unviewedNews = new ArrayList<Object>();
    @SerializedName("unread_helpdesk_subjects")
    @Expose
    private List<Object> unreadHelpdeskSubjects = new ArrayList<Object>();

    /**
     * 
     * @return
     *     The unviewedNews
     */
    public List<Object> getUnviewedNews() {
        return unviewedNews;
    }

    /**
     * 
     * @param unviewedNews
     *     The unviewed_news
     */
    public void setUnviewedNews(List<Object> unviewedNews) {
        this.unviewedNews = unviewedNews;
    }

    /**
     * 
     * @return
     *     The unreadHelpdeskSubjects
     */
    public List<Object> getUnreadHelpdeskSubjects() {
        return unreadHelpdeskSubjects;
    }

    /**
     * 
     * @param unreadHelpdeskSubjects
     *     The unread_helpdesk_subjects
     */
    public void setUnreadHelpdeskSubjects(List<Object> unreadHelpdeskSubjects) {
        this.unreadHelpdeskSubjects = unreadHelpdeskSubjects;
    }

}
