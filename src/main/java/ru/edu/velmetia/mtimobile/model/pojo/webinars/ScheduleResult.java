package ru.edu.velmetia.mtimobile.model.pojo.webinars;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one page of the webinar list.
 */
public class ScheduleResult {

    @SerializedName("webinar_list")
    private List<Webinar> webinarList = new ArrayList<Webinar>();

    @SerializedName("current_page")
    private int currentPage;

    @SerializedName("number_of_pages")
    private int numberOfPages;

    public List<Webinar> getWebinarList() {
        return webinarList;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

}
