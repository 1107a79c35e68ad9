package ru.edu.velmetia.mtimobile.mvp.view;

import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public interface ForumSendMessageView extends MvpView {
    void showError(RequestExecutor.Status errorText);
    void showLoading(boolean buttonEnabled);
    /**
     * The outcome comes back as a String, not a boolean.
     */
    void finishActivity(String refreshNeeded);
}
