/*
 * Declares the callbacks a presenter uses to draw one discussion. The screen can show or refresh a
 * forumdiscussion Result, toggle loading, show an error with optional retry, and set like buttons
 * per post.
 */
package ru.edu.velmetia.mtimobile.mvp.view;

import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion.Result;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public interface DiscussionInfoView extends MvpView {
    void showContent(Result content);
    void updateContent(Result content);

    void showLoading(boolean showLoading);

    void showError(RequestExecutor.Status status, boolean retryVisible);

    void enableLikeBtns(int postId, boolean enabled);

    void updateLikeBtns(int postId, int likecount, int dislikecount, int mylike);
}
