/*
 * Callbacks for a forum's list of discussions. showContent and updateListView both take a
 * forumdiscussions Result. Separate setters handle the main loader, the list footer and its
 * button, load-more errors and the scroll position.
 */
package ru.edu.velmetia.mtimobile.mvp.view;

import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions.Result;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public interface ForumView extends MvpView {
    void showContent(Result content);
    void updateListView(Result content);

    void showLoading(boolean showProgress);
    void showListViewFooter(boolean showFooter);
    void showListViewFooterBtn(boolean enabledBtn);

    void showError(RequestExecutor.Status status, boolean retryVisible);
    void showLoadingMoreError(RequestExecutor.Status status);
    void updateScrollPosition(int startElemPosition);
}
