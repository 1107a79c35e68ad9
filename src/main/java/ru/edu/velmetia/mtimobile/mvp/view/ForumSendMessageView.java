/*
 * Callbacks for sending a forum message: a loading toggle, an error status, and finishActivity,
 * which receives the request's JSON result.
 */
package ru.edu.velmetia.mtimobile.mvp.view;

import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public interface ForumSendMessageView extends MvpView {
    void showError(RequestExecutor.Status status);
    void showLoading(boolean isLoading);
    void finishActivity(String jsonRequestResult);
}
