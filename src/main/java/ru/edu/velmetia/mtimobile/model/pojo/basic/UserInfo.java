/*
 * Gson holder for the same two keys, typed as string lists. Both fields start as empty ArrayLists,
 * so a key missing from the JSON leaves an empty list, while an explicit JSON null replaces it
 * with null. Getters return the held list itself, so a caller's changes alter this object.
 */
package ru.edu.velmetia.mtimobile.model.pojo.basic;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {

    @SerializedName("unviewed_news")
    @Expose
    private List<String> unviewedNews = new ArrayList<String>();
    @SerializedName("unread_helpdesk_subjects")
    @Expose
    private List<String> unreadHelpdeskSubjects = new ArrayList<String>();

    /**
     * 
     * @return
     *     The unviewedNews
     */
    public List<String> getUnviewedNews() {
        return unviewedNews;
    }

    /**
     * 
     * @param unviewedNews
     *     The unviewed_news
     */
    public void setUnviewedNews(List<String> unviewedNews) {
        // Stores the given list reference without copying it.
        this.unviewedNews = unviewedNews;
    }

    /**
     * 
     * @return
     *     The unreadHelpdeskSubjects
     */
    public List<String> getUnreadHelpdeskSubjects() {
        return unreadHelpdeskSubjects;
    }

    /**
     * 
     * @param unreadHelpdeskSubjects
     *     The unread_helpdesk_subjects
     */
    public void setUnreadHelpdeskSubjects(List<String> unreadHelpdeskSubjects) {
        this.unreadHelpdeskSubjects = unreadHelpdeskSubjects;
    }

}
