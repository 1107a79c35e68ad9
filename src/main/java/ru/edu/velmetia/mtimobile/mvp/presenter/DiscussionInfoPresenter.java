package ru.edu.velmetia.mtimobile.mvp.presenter;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion.ForumDiscussion;
import ru.edu.velmetia.mtimobile.v2.model.pojo.forumlike.ForumLike;
import ru.edu.velmetia.mtimobile.v2.model.pojo.forumlike.Result;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.mvp.view.DiscussionInfoView;
import ru.edu.velmetia.mtimobile.mvp.view.MvpView;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;
import ru.edu.velmetia.mtimobile.rest.MtiResponseValidator;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.utils.Logger;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

/**
 * Loads one discussion from either the news or the forum endpoint, shows it, and supports
 * pull-to-refresh and likes on the first post and on popular posts. sendApiRequest records whether
 * the request is a refresh. The callbacks use that flag: a successful refresh updates content in
 * place, and a failed refresh keeps the content state. The ActivityState enum, the cached result
 * and the last error let updateView replay the last screen to a recreated view. Like responses go
 * through likeCallback, which updates the cached posts before telling the view.
 */
public class DiscussionInfoPresenter implements MvpPresenter<DiscussionInfoView>, RequestExecutor.ResponseCallback {
    private Call<String> lastCall;
    /**
     * Fully qualified because the imported Result name already refers to the like response type.
     */
    private ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion.Result result;

    private int discussionId;
    /**
     * Selects the newsDiscussion endpoint when true. The one-argument constructor leaves it false,
     * so the forum endpoint is used.
     */
    private boolean isNewsDiscussion;

    /**
     * True from a refresh request until its callback. On success it selects updateContent over
     * showContent, and on failure it selects the CONTENT state over ERROR. Both paths reset it to
     * false.
     */
    private boolean refreshing;


    private List<Call> callsArrayList = new ArrayList<>();

    private DiscussionInfoView view;
    private RequestExecutor.Status currentError;
    /**
     * The last screen state, replayed by updateView; it starts as LOADING.
     */
    private ActivityState currentActivityState = ActivityState.LOADING;

    public DiscussionInfoPresenter(int discussionId) {
        this.discussionId = discussionId;
    }

    public DiscussionInfoPresenter(int discussionId, boolean isNewsDiscussion) {
        this.discussionId = discussionId;
        this.isNewsDiscussion = isNewsDiscussion;
    }

    @Override
    public void attachView(DiscussionInfoView view) {
        if (view != null) {
            this.view = view;
        }
        // Always shows full-screen loading and starts a request, passing the current refreshing
        // flag, which is normally false at this point.
        view.showLoading(true);
        sendApiRequest(refreshing);
    }

    /**
     * With no cached result, it re-sends the request. Otherwise it maps each state to one view
     * call; REFRESH and REFRESH_ERROR both give showLoading(false).
     */
    @Override
    public void updateView(DiscussionInfoView view) {
        this.view = view;
        if (result == null) {
            sendApiRequest(refreshing);
        } else {
            switch (currentActivityState) {
                case LOADING:
                    view.showLoading(true);
                    break;
                case REFRESH:
                    view.showLoading(false);
                    break;
                case CONTENT:
                    view.showContent(result);
                    break;
                case ERROR:
                    view.showError(currentError, true);
                    break;
                case REFRESH_ERROR:
                    view.showLoading(false);
                    break;
            }
        }
    }

    /**
     * Only on finishing does it drop the view and cancel listed calls. Otherwise the old view
     * stays referenced until updateView replaces it.
     */
    @Override
    public void detachView(boolean isFinishing) {
        if (isFinishing) {
            view = null;

            for(Call call : callsArrayList) {
                call.cancel();
            }
        }
    }


    /**
     * Returns null until the first successful response; getDiscussionTitle below behaves the same
     * way.
     */
    public String getShareUrl() {
        if (result == null) {
            return null;
        }
        return result.getShareUrl();
    }

    public String getDiscussionTitle() {
        if (result == null) {
            return null;
        }
        return result.getName();
    }

    @Override
    public MvpView getView() {
        return view;
    }


    /**
     * The refresh argument picks REFRESH or LOADING and is stored in refreshing for the callbacks.
     * Any previous call is cancelled, and the new one becomes lastCall right away, so a later
     * sendApiRequest cancels it even if it is still pending. The URL is logged before execution.
     */
    public void sendApiRequest(boolean refresh) {
        if (refresh) {
            currentActivityState = ActivityState.REFRESH;
        } else {
            currentActivityState = ActivityState.LOADING;
        }

        refreshing = refresh;

        if (lastCall != null) lastCall.cancel();

        AccountManager accountManager = AccountManager.getInstance();
        Call<String> call;

        if (isNewsDiscussion) {
            call = ApiFactory.getLmsService((Context) view).newsDiscussion(accountManager.getToken(), discussionId);

        } else {
            call = ApiFactory.getLmsService((Context) view).forumDiscussion(accountManager.getToken(), discussionId);
        }

        callsArrayList.add(call);
        lastCall = call;
        Logger.log(this.getClass().getSimpleName(), call.request().url().toString());

        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.setResponseValidator(new MtiResponseValidator());
        requestExecutor.executeAsync(call, this);
    }

    /**
     * Sets LOADING and shows full-screen loading. It does not cancel or replace lastCall and
     * leaves refreshing unchanged, so a pending refresh flag still steers the callbacks.
     */
    public void repeatApiRequest() {

        currentActivityState = ActivityState.LOADING;

        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.setResponseValidator(new MtiResponseValidator());
        Call<String> call;

        if (isNewsDiscussion) {
            call = ApiFactory.getLmsService((Context) view).newsDiscussion(AccountManager.getInstance().getToken(), discussionId);

        } else {
            call = ApiFactory.getLmsService((Context) view).forumDiscussion(AccountManager.getInstance().getToken(), discussionId);
        }


        callsArrayList.add(call);
        requestExecutor.executeAsync(call, this);
        view.showLoading(true);

    }

    /**
     * Calls enableLikeBtns(postId, false) before sending, and the error path passes true for the
     * id taken from the request. The answer goes to likeCallback.
     */
    public void sendLikeOrDislike(int postId, int likeValue) {
        AccountManager accountManager = AccountManager.getInstance();
        Call<String> call = ApiFactory.getLmsService((Context) view).forumLike(accountManager.getToken(), postId, likeValue);

        callsArrayList.add(call);

        view.enableLikeBtns(postId, false);

        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.setResponseValidator(new MtiResponseValidator());
        requestExecutor.executeAsync(call, likeCallback);
    }

    private RequestExecutor.ResponseCallback likeCallback = new RequestExecutor.ResponseCallback() {
        @Override
        public void onResponse(Call call, Response response) {
            // The post id is read back from the request URL's "postid" query parameter, because
            // the callback gets only the call. A missing parameter, a bad body or a null cached
            // result ends in the catch, which prints the exception.
            try {
                String requestUrl = call.request().url().toString();
                Uri requestUri = Uri.parse(requestUrl);
                int likedPostId = Integer.parseInt(requestUri.getQueryParameter("postid"));

                Gson gson = new Gson();
                ForumLike forumLike = gson.fromJson(response.body().toString(), ForumLike.class);
                Result response_result = forumLike.getResult();

                updatePostLikes(likedPostId, response_result.getLikes(), response_result.getDislikes(), response_result.getYourLike());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResponseValidationError(Call call, RequestExecutor.Status status) {
            callsArrayList.remove(call);

            // Shown with false as showError's second argument, then the post's like buttons are
            // passed true for the id parsed from the request.
            view.showError(status, false);
            try {
                String requestUrl = call.request().url().toString();
                Uri requestUri = Uri.parse(requestUrl);
                int likedPostId = Integer.parseInt(requestUri.getQueryParameter("postid"));
                view.enableLikeBtns(likedPostId, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionProblem(Call call, RequestExecutor.Status status) {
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
    };

    @Override
    public void onResponse(Call call, Response response) {
        // Records CONTENT and the call, parses the body string with Gson, and hands the server
        // timestamp to RelativeDateBuilder before the view is updated.
        currentActivityState = ActivityState.CONTENT;
        lastCall = call;

        Gson gson = new Gson();
        ForumDiscussion forumDiscussion = gson.fromJson(response.body().toString(), ForumDiscussion.class);
        result = forumDiscussion.getResult();
        RelativeDateBuilder.setupTimestampDiff(forumDiscussion.getParams().getServerTimestamp());

        // A refresh updates the shown content in place and clears the flag; a first load calls
        // showContent.
        if (refreshing) {
            view.updateContent(result);
            refreshing = false;
        } else {
            view.showContent(result);
        }
    }

    /**
     * Keeps the status for updateView. For example, a failed refresh sets CONTENT and calls
     * showError(status, false), while a failed first load sets ERROR and calls showError(status,
     * true). refreshing is cleared afterwards, so the next request starts clean.
     */
    @Override
    public void onResponseValidationError(Call call, RequestExecutor.Status status) {
        if (refreshing) {
            currentActivityState = ActivityState.CONTENT;
        } else {
            currentActivityState = ActivityState.ERROR;
        }

        callsArrayList.remove(call);
        currentError = status;
        lastCall = call;
        view.showError(status, !refreshing);
        refreshing = false;
    }

    @Override
    public void onConnectionProblem(Call call, RequestExecutor.Status status) {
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

    /**
     * Writes the new counts into the cached result, so a later showContent from updateView shows
     * them. If the first post's id matches, only that post is changed; otherwise every popular
     * post with that id is changed. The view is told in both cases, even if no post matched.
     */
    private void updatePostLikes(int postId, int likes, int dislikes, int yourLike) {
        // getId is compared with equals against the autoboxed int; for example, id 42 matches a
        // post whose getId returns 42.
        if (result.getFirstPost().getId().equals(postId)) {
            result.getFirstPost().setLikes(likes);
            result.getFirstPost().setDislikes(dislikes);
            result.getFirstPost().setLikeBtnsEnabled(true);
            result.getFirstPost().setYourLike(yourLike);

        } else {
            for (Post post : result.getPopularList()) {
                if (post.getId().equals(postId)) {
                    post.setLikes(likes);
                    post.setDislikes(dislikes);
                    post.setLikeBtnsEnabled(true);
                    post.setYourLike(yourLike);
                }
            }
        }
        view.updateLikeBtns(postId, likes, dislikes, yourLike);
    }

    private static final int TOP_POSTS_COUNT = 3;

    @Override
    public String getPresenterTag() {
        return TAG;
    }

    private static final String TAG = "DiscussionInfoPresenter";

    /**
     * REFRESH is set by sendApiRequest(true), and CONTENT and ERROR by the callbacks; updateView
     * reads all five states.
     */
    enum ActivityState {
        LOADING,
        CONTENT,
        ERROR,
        REFRESH,
        REFRESH_ERROR
    }
}
