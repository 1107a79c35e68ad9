package ru.edu.velmetia.mtimobile.model.pojo.newslist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one news item in the news list.
 */
public class NewsItem {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("formated_time")
    private String formatedTime;
    @Expose
    @SerializedName("time")
    private Integer time;
    @Expose
    @SerializedName("discussionid")
    private Integer discussionid;
    @Expose
    @SerializedName("attachment_count")
    private Integer attachmentCount;
    @Expose
    @SerializedName("viewed")
    private Integer viewed;

}
