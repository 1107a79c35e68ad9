package ru.edu.velmetia.mtimobile.model.pojo.newslist;

/**
 * Gson model of one news item in the news list. The client reads none of its keys.
 */
public class NewsItem {

}
