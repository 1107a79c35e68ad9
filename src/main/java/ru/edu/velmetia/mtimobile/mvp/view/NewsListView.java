/*
 * Callbacks for the news list screen. Unlike the other views, showError takes any Enum as its
 * error, not a RequestExecutor.Status.
 */
package ru.edu.velmetia.mtimobile.mvp.view;

import java.util.List;

import ru.edu.velmetia.mtimobile.model.pojo.newslist.NewsItem;

public interface NewsListView extends MvpView {

    void showContent(List<NewsItem> content);
    void showLoading(boolean retryVisible);
    void showError(Enum mtiError, boolean retryVisible);
    void showListFooterLoading(boolean showLoading);

}
