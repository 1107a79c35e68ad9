package ru.edu.velmetia.mtimobile.mvp.view;

public interface NewsListView extends MvpView {

    void showContent();
    void showLoading(boolean retryVisible);
    /**
     * Accepts any Enum rather than RequestExecutor.Status, unlike the other views.
     */
    void showError(Enum mtiError, boolean retryVisible);
    void showListFooterLoading(boolean showLoading);

}
