/*
 * Gson holder whose two fields are typed Object, so Gson fills them with whatever JSON shape
 * arrives: a number becomes Double, an array a List, and an object a LinkedTreeMap. Callers must
 * check the runtime type before using a value.
 */
package ru.edu.velmetia.mtimobile.model.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfo {

    @SerializedName("unviewed_news")
    @Expose
    private Object unviewedNews;

    @SerializedName("unread_helpdesk_subjects")
    @Expose
    private Object unreadHelpdeskSubjects;

    /**
     * @return The unviewedNews
     */
    public Object getUnviewedNews() {
        return unviewedNews;
    }

    /**
     * @param unviewedNews The unviewed_news
     */
    public void setUnviewedNews(Object unviewedNews) {
        this.unviewedNews = unviewedNews;
    }

    /**
     *
     * @return The unreadHelpdeskSubjects
     */
    public Object getUnreadHelpdeskSubjects() {
        return unreadHelpdeskSubjects;
    }

    /**
     * @param unreadHelpdeskSubjects The unread_helpdesk_subjects
     */
    public void setUnreadHelpdeskSubjects(Object unreadHelpdeskSubjects) {
        this.unreadHelpdeskSubjects = unreadHelpdeskSubjects;
    }
}
