package ru.edu.velmetia.mtimobile.mvp.view;

import java.util.List;

import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public interface DiscussionChainView extends MvpView {
    void showContent(List<Post> content);
    void showLoading();
    void showError(RequestExecutor.Status status, boolean retryVisible);

    void notifyPostLike(int postId, boolean mylike);
    /**
     * This overload takes the parent id and both like and dislike counts instead of a single flag.
     */
    void notifyPostLike(int parentId, int postId, int likecount, int dislikecount);

    void setRecycleViewScrollPosition(int position);
}
