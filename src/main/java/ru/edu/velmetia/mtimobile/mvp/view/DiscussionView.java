package ru.edu.velmetia.mtimobile.mvp.view;

import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Result;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public interface DiscussionView extends MvpView {
    void showContent(Result content);
    /**
     * Refreshes count items beginning at startElem.
     */
    void updateRecyclerView(Result content, boolean updateAfter, int startElem, int count);
    void showLoading();
    void setBoundsCount(int firstIndexPosition, int lastIndexPosition);
    void showError(RequestExecutor.Status status, boolean retryVisible);
    void setRecycleViewScrollPosition(int position);
    void notifyPostLike(int postId, boolean mylike);
    void notifyPostLike(int parentId, int postId, int likecount, int dislikecount);
    void showRecyclerViewHeader(boolean showRecyclerViewHeader);
    void recyclerViewHeaderLoading(boolean showLoading);
    /**
     * Reports a failure while loading more items, separately from showError, and takes only a
     * status.
     */
    void showLoadingMoreError(RequestExecutor.Status errorText);
    void recyclerViewFooterLoading(boolean showFooterProgress);
}
