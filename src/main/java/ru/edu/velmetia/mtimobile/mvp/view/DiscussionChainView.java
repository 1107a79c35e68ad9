package ru.edu.velmetia.mtimobile.mvp.view;

import java.util.List;

import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public interface DiscussionChainView extends MvpView {
    void showContent(List<Post> content);
    void showLoading();
    void showError(RequestExecutor.Status status, boolean retryVisible);

    void notifyPostLike(int postId, boolean enabled);
    /**
     * This overload takes both like and dislike counts and the user's own vote instead of a single
     * flag.
     */
    void notifyPostLike(int postId, int likesCount, int dislikesCount, int yourLike);

    void setRecycleViewScrollPosition(int position);
}
