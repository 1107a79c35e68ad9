/*
 * Callbacks for the forum category screen: draw a Category, toggle loading, show errors with
 * optional retry, open a category by id, and show the fragment.
 */
package ru.edu.velmetia.mtimobile.mvp.view;

import ru.edu.velmetia.mtimobile.model.pojo.forumcategory.Category;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public interface ForumsView extends MvpView  {
    void showContent(Category content);

    void showLoading(boolean isLoading);

    void showError(RequestExecutor.Status status, boolean retryVisible);

    void openCategory(int categId);

    void showFragment();
}
