/*
 * Declares the callbacks a presenter uses to draw a paged list of forum posts. showContent takes a
 * whole forumposts Result. updateRecyclerView also takes whether more posts remain, plus the size
 * and direction of the page just merged. Separate header and footer loading toggles,
 * setBoundsCount, a scroll setter and two forms of like notification complete it.
 */
package ru.edu.velmetia.mtimobile.mvp.view;

import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Result;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public interface DiscussionView extends MvpView {
    void showContent(Result content);
    /**
     * addedPosts is the size of the page just merged, loadDirection the direction it was loaded in.
     */
    void updateRecyclerView(Result content, boolean haveMorePosts, int addedPosts, int loadDirection);
    void showLoading();
    void setBoundsCount(int moreOldCount, int moreNewCount);
    void showError(RequestExecutor.Status status, boolean retryVisible);
    void setRecycleViewScrollPosition(int position);
    void notifyPostLike(int postId, boolean enabled);
    void notifyPostLike(int postId, int likesCount, int dislikesCount, int yourLike);
    void showRecyclerViewHeader(boolean showRecyclerViewHeader);
    void recyclerViewHeaderLoading(boolean showLoading);
    void showLoadingMoreError(RequestExecutor.Status status);
    void recyclerViewFooterLoading(boolean showFooterProgress);
}
