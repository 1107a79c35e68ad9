/*
 * Builds a new forum post from a forum id, a parent post id, a subject and a text, serializes it
 * to JSON with Gson and sends it with the account token through a RequestExecutor that uses
 * MtiResponseValidator. The sending flag and the spinner cover the request from dispatch until a
 * callback arrives, and updateView replays the flag onto a recreated view. On success the view is
 * closed with the response body text. Every failure callback ends in one handler that hides
 * loading and shows the status. A view that is also an Android Context must be attached before
 * sendApiRequest, because the view is cast to Context.
 */
package ru.edu.velmetia.mtimobile.mvp.presenter;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.forumsendpost.NewPost;
import ru.edu.velmetia.mtimobile.mvp.view.ForumSendMessageView;
import ru.edu.velmetia.mtimobile.mvp.view.MvpView;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;
import ru.edu.velmetia.mtimobile.rest.MtiResponseValidator;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public class ForumSendMessagePresenter implements MvpPresenter<ForumSendMessageView>,
        RequestExecutor.ResponseCallback {

    /**
     * formType starts as NEW_TOPIC and switches to NEW_MESSAGE when a send has no subject.
     */
    private static final int NEW_TOPIC = 1;
    private static final int NEW_MESSAGE = 2;
    private static final String TAG = "ForumSendMessagePresenter";

    private ForumSendMessageView view;
    private Call lastCall;
    /**
     * True from dispatch until onResponse or any error callback clears it.
     */
    private boolean sending;
    private int formType = NEW_TOPIC;

    public ForumSendMessagePresenter() {
    }

    @Override
    public void attachView(ForumSendMessageView view) {
        if (view != null) this.view = view;
    }

    @Override
    public void updateView(ForumSendMessageView view) {
        this.view = view;
        // Replays the in-flight state onto a recreated view, so a pending send still shows the
        // spinner.
        this.view.showLoading(sending);
    }

    @Override
    public void detachView(boolean viewIsBeingDestroyedPermanently) {
        if (viewIsBeingDestroyedPermanently) view = null;
        // Cancels the pending call only on a permanent detach; on a temporary one the recreated
        // view takes the result through updateView.
        if (viewIsBeingDestroyedPermanently && lastCall != null) lastCall.cancel();
    }

    @Override
    public MvpView getView() {
        return view;
    }

    public void sendApiRequest(int forumId, int parentPostId, String subject, String message) {
        // A null or empty subject marks the post as a reply rather than a new topic.
        if (subject == null || subject.isEmpty()) formType = NEW_MESSAGE;

        NewPost newPost = new NewPost();
        newPost.setForumId(forumId);
        newPost.setParentId(parentPostId);
        newPost.setSubject(subject);
        newPost.setText(message);
        // The whole NewPost travels as one JSON string argument next to the token, not as separate
        // request fields.
        String jsonPost = new Gson().toJson(newPost);

        // The view doubles as the Context for the service factory, so it must be attached and be a
        // Context here.
        lastCall = ApiFactory.getLmsService((Context)view).addPost(
                AccountManager.getInstance().getToken(), jsonPost);
        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.setResponseValidator(new MtiResponseValidator());
        requestExecutor.executeAsync(lastCall, this);
        sending = true;
        view.showLoading(true);
    }

    public boolean isSending() {
        return sending;
    }

    @Override
    public void onResponse(Call call, Response response) {
        sending = false;
        try {
            view.showLoading(false);
            // The raw body text goes back to the view; a null body or a failure while finishing
            // ends in the catch, which shows a generic error toast instead of crashing.
            view.finishActivity(response.body().toString());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText((Context)view, R.string.dialog_unexpected_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResponseValidationError(Call call, RequestExecutor.Status status) {
        sending = false;
        view.showLoading(false);
        view.showError(status);
    }

    @Override
    public void onConnectionProblem(Call call, RequestExecutor.Status status) {
        // Connection, server and unknown errors reuse the validation-error path, so each status
        // gets the same loading reset and error display.
        onResponseValidationError(call, status);
    }

    @Override
    public void onServerError(Call call, RequestExecutor.Status status) {
        onResponseValidationError(call, status);
    }

    @Override
    public void onUnknownError(Call call, RequestExecutor.Status status) {
        onResponseValidationError(call, status);
    }

    @Override
    public String getPresenterTag() {
        return TAG;
    }
}
