/*
 * Loads the chain of forum posts for one post id, sorts it oldest first and pushes it to a
 * DiscussionChainView; it also sends like requests for single posts. Chain requests report back to
 * this presenter's own callbacks, and like requests report to likeCallback. In each callback set,
 * the three error callbacks funnel into onResponseValidationError. The cached result, the
 * ActivityState flags, the last error and the scroll position let updateView replay the last
 * screen to a recreated view without a new request. Sent calls are tracked so that
 * detachView(true) can cancel those still pending.
 */
package ru.edu.velmetia.mtimobile.mvp.presenter;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.v2.model.pojo.forumlike.ForumLike;
import ru.edu.velmetia.mtimobile.v2.model.pojo.forumlike.Result;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.model.pojo.forumpostschain.ForumPostsChain;
import ru.edu.velmetia.mtimobile.mvp.view.DiscussionChainView;
import ru.edu.velmetia.mtimobile.mvp.view.MvpView;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;
import ru.edu.velmetia.mtimobile.rest.MtiResponseValidator;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

public class DiscussionChainPresenter implements MvpPresenter <DiscussionChainView>, RequestExecutor.ResponseCallback {
    /**
     * Besides receiving updates, the view is cast to Context to build each request, so every
     * request method needs an attached view that is a Context.
     */
    private DiscussionChainView view;

    private int postId;
    /**
     * Holds the sorted posts of the last successful response. It stays null until then, which
     * makes updateView send a request instead of replaying.
     */
    private List<Post> result;

    /**
     * Set to the call whose callback fired last, on success or error. sendApiRequest cancels it
     * before sending a new chain request.
     */
    private Call<String> lastCall;

    private RequestExecutor.Status currentError;
    private int scrollPosition;
    /**
     * updateView replays every flag that is set. sendApiRequest sets LOADING without clearing the
     * others, so after a reload both LOADING and CONTENT can be true, and a new view then gets
     * showContent followed by showLoading.
     */
    private ActivityState currentActivityState;

    private Post selectedPost = null;

    /**
     * Filled through setCurrentScrollPosition and handed back to the view in updateView.
     */
    private int currentScrollPosition;


    /**
     * Each request adds its call here; callbacks remove their call on completion, and
     * detachView(true) cancels whatever is still listed.
     */
    private List<Call> callsArrayList = new ArrayList<>();

    public DiscussionChainPresenter(int postId) {
        this.postId = postId;
        currentActivityState = new ActivityState();
    }

    /**
     * Stores the view, shows loading and always starts a new request. MvpFragment calls this on
     * every onViewCreated, while MvpActivity calls it only when the presenter has no view yet.
     */
    @Override
    public void attachView(DiscussionChainView view) {
        if (view != null) {
            this.view = view;
        }
        view.showLoading();
        sendApiRequest();
    }

    /**
     * With no cached result, it re-sends the request. Otherwise it replays the state in a fixed
     * order (content, then loading, then error) and finally restores the scroll position.
     */
    @Override
    public void updateView(DiscussionChainView view) {
        this.view = view;

        if (result == null) {
            sendApiRequest();
        } else {
            if (currentActivityState.CONTENT) {
                view.showContent(result);
            }

            if (currentActivityState.LOADING) {
                view.showLoading();
            }

            if (currentActivityState.ERROR) {
                view.showError(currentError, true);
            }
            view.setRecycleViewScrollPosition(currentScrollPosition);
        }
    }

    /**
     * Only on finishing does it drop the view and cancel pending calls. On a non-finishing destroy
     * the old view stays referenced until updateView replaces it, and MvpActivity uses getView to
     * decide whether to call updateView.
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

    @Override
    public MvpView getView() {
        return view;
    }

    /**
     * Marks the state as loading but shows nothing itself; attachView does that. The request
     * carries the account token and postId, and its response is validated by MtiResponseValidator
     * before reaching onResponse or an error callback.
     */
    public void sendApiRequest() {
        AccountManager accountManager = AccountManager.getInstance();
        currentActivityState.LOADING = true;

        if (lastCall != null) lastCall.cancel();

        Call<String> call = ApiFactory.getLmsService((Context) view).forumPostChain(accountManager.getToken(), postId);
        callsArrayList.add(call);
        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.setResponseValidator(new MtiResponseValidator());
        requestExecutor.executeAsync(call, this);
    }

    /**
     * Resets the flags to loading only, so a later replay shows just the loading state. Unlike
     * sendApiRequest, it does not cancel lastCall, and it shows loading after the request has been
     * queued.
     */
    public void repeatApiRequest() {
        AccountManager accountManager = AccountManager.getInstance();
        currentActivityState.LOADING = true;
        currentActivityState.CONTENT = false;
        currentActivityState.ERROR = false;
        Call<String> call = ApiFactory.getLmsService((Context) view).forumPostChain(accountManager.getToken(), postId);

        callsArrayList.add(call);
        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.setResponseValidator(new MtiResponseValidator());
        requestExecutor.executeAsync(call, this);
        view.showLoading();
    }

    /**
     * Inner class with public mutable flags that start as loading only.
     */
    public class ActivityState {
        public boolean LOADING = true;
        public boolean CONTENT = false;
        public boolean ERROR = false;
    }

    /**
     * Switches the flags to content only, then parses the body string with Gson. The server
     * timestamp is handed to RelativeDateBuilder before the sorted posts reach the view.
     */
    @Override
    public void onResponse(Call call, Response response) {
        currentActivityState.LOADING = false;
        currentActivityState.CONTENT = true;
        currentActivityState.ERROR = false;
        callsArrayList.remove(call);
        this.lastCall = call;

        Gson gson = new Gson();
        ForumPostsChain forumPostsChain = gson.fromJson(response.body().toString(), ForumPostsChain.class);
        result = forumPostsChain.getResult();
        Collections.sort(result, new PostsTimeComparator());
        RelativeDateBuilder.setupTimestampDiff(forumPostsChain.getParams().getServerTimestamp());
        view.showContent(result);
    }

    /**
     * Keeps the status so that updateView can show the same error to a recreated view. Error
     * callbacks from chain requests pass true as showError's second argument.
     */
    @Override
    public void onResponseValidationError(Call call, RequestExecutor.Status status) {
        currentActivityState.LOADING = false;
        currentActivityState.CONTENT = false;
        currentActivityState.ERROR = true;
        callsArrayList.remove(call);
        currentError = status;
        lastCall = call;
        view.showError(status, true);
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
     * Orders posts by creation value, ascending.
     */
    private class PostsTimeComparator implements Comparator<Post> {

        @Override
        public int compare(Post post1, Post post2) {

            int post1Created = post1.getCreated();
            int post2Created = post2.getCreated();

            // For example, values 100 and 250 give -150, so the post with 100 is placed first.
            return post1Created - post2Created;
        }
    }

    /**
     * Calls notifyPostLike(postId, false) before sending, and the error path later calls it with
     * true for the id taken from the request. The response goes to likeCallback rather than to
     * this presenter's chain callbacks.
     */
    public void sendPostLike(int postId, int likeValue) {
        AccountManager accountManager = AccountManager.getInstance();
        Call<String> call = ApiFactory.getLmsService((Context) view).forumLike(accountManager.getToken(), postId, likeValue);

        callsArrayList.add(call);

        view.notifyPostLike(postId, false);

        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.setResponseValidator(new MtiResponseValidator());
        requestExecutor.executeAsync(call, likeCallback);
    }

    /**
     * Callbacks receive only the call, so the liked post id is read back from the request URL's
     * "postid" query parameter. A missing parameter makes parseInt throw NumberFormatException,
     * which the catch prints like any parse failure.
     */
    private RequestExecutor.ResponseCallback likeCallback = new RequestExecutor.ResponseCallback() {
        @Override
        public void onResponse(Call call, Response response) {
            callsArrayList.remove(call);

            try {
                String requestUrl = call.request().url().toString();
                Uri requestUri = Uri.parse(requestUrl);
                int likedPostId = Integer.parseInt(requestUri.getQueryParameter("postid"));

                Gson gson = new Gson();
                ForumLike forumLike = gson.fromJson(response.body().toString(), ForumLike.class);
                Result response_result = forumLike.getResult();

                // Passes the returned counts and your-like value straight to the view.
                view.notifyPostLike(likedPostId, response_result.getLikes(), response_result.getDislikes(), response_result.getYourLike());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResponseValidationError(Call call, RequestExecutor.Status status) {
            callsArrayList.remove(call);

            // Error callbacks from like requests pass false as showError's second argument, unlike
            // chain errors.
            view.showError(status, false);
            try {
                String requestUrl = call.request().url().toString();
                Uri requestUri = Uri.parse(requestUrl);
                int likedPostId = Integer.parseInt(requestUri.getQueryParameter("postid"));
                view.notifyPostLike(likedPostId, true);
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

    public Post getSelectedPost() {
        return selectedPost;
    }

    public void setSelectedPost(Post post) {
        selectedPost = post;
    }

    /**
     * Stored so that updateView can return a recreated view to the same scroll position.
     */
    public void setCurrentScrollPosition(int currentScrollPosition) {
        this.currentScrollPosition = currentScrollPosition;
    }

    public ActivityState getActivityState() {
        return currentActivityState;
    }

    @Override
    public String getPresenterTag() {
        return TAG;
    }

    private static final String TAG = "DiscussionChainPresenter";

}
