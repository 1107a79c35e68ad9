/*
 * Holds one page of a news listing as parsed by Gson: paging counters plus the news entries of
 * that page, each field tied to its JSON key by SerializedName.
 */
package ru.edu.velmetia.mtimobile.model.pojo.newslist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Result {

    /**
     * Counters are boxed Integer and stay null when the server omits them, so callers should check
     * them before doing page arithmetic.
     */
    @Expose
    @SerializedName("number_of_pages")
    private Integer numberOfPages;
    @Expose
    @SerializedName("current_page")
    private Integer currentPage;
    @Expose
    @SerializedName("number_of_news")
    private Integer numberOfNews;
    @Expose
    @SerializedName("news_perpage")
    private Integer newsPerpage;
    /**
     * Elements are typed Object, so Gson builds generic values for them, such as maps for JSON
     * objects and Double for numbers.
     */
    @Expose
    @SerializedName("viewed_news")
    private List<Object> viewedNews = new ArrayList<Object>();
    /**
     * Both lists start empty, so a missing key yields an empty list; an explicit JSON null still
     * replaces it with null.
     */
    @Expose
    @SerializedName("news_list")
    private List<NewsItem> newsItems = new ArrayList<NewsItem>();

    public Integer getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(Integer numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public Integer getNumberOfNews() {
        return numberOfNews;
    }

    public void setNumberOfNews(Integer numberOfNews) {
        this.numberOfNews = numberOfNews;
    }

    public Integer getNewsPerpage() {
        return newsPerpage;
    }

    public void setNewsPerpage(Integer newsPerpage) {
        this.newsPerpage = newsPerpage;
    }

    public List<Object> getViewedNews() {
        return viewedNews;
    }

    public void setViewedNews(List<Object> viewedNews) {
        this.viewedNews = viewedNews;
    }

    public List<NewsItem> getNewsItems() {
        return newsItems;
    }

    public void setNewsItems(List<NewsItem> newsItems) {
        this.newsItems = newsItems;
    }

}
