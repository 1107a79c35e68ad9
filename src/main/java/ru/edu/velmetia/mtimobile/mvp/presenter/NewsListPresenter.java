/*
 * Requests one page of news with the account token when a view is attached, parses the JSON reply
 * with Gson and adds its items to a list it keeps. updateView rebinds a recreated view and shows
 * that list without sending a new request. Failure callbacks store the failed call and show the
 * error status. repeatInitialRequest clones the stored call to retry it.
 */
package ru.edu.velmetia.mtimobile.mvp.presenter;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.model.pojo.newslist.NewsItem;
import ru.edu.velmetia.mtimobile.model.pojo.newslist.NewsList;
import ru.edu.velmetia.mtimobile.mvp.view.MvpView;
import ru.edu.velmetia.mtimobile.mvp.view.NewsListView;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public class NewsListPresenter implements MvpPresenter<NewsListView>, RequestExecutor.ResponseCallback{

    private static final String TAG = "NewsListPresenter";

    private NewsListView view;
    private Call call;
    /**
     * Grows with every successful response and is never cleared here, so updateView can show it
     * again.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    /**
     * Page number passed to the newsList request.
     */
    private int currentPage = 0;
    private boolean isLoading = true;
    private boolean initialDataLoaded = false;

    @Override
    public void attachView(NewsListView view) {
        if (view != null) this.view = view;
        view.showLoading(true);
        call = ApiFactory.getLmsService((Context)view).newsList(AccountManager.getInstance()
                .getToken(), currentPage);
        new RequestExecutor().executeAsync(call, this);
    }

    @Override
    public void updateView(NewsListView view) {
        this.view = view;
        // Shows whatever has been collected, which may be an empty list while the first request is
        // still pending.
        view.showContent(newsItems);
    }

    @Override
    public void detachView(boolean viewIsBeingDestroyedPermanently) {
        if (viewIsBeingDestroyedPermanently){
            view = null;
            // attachView always sends a request, so call is set once a view has been attached.
            call.cancel();
        }
    }

    @Override
    public MvpView getView() {
        return view;
    }

    @Override
    public void onResponse(Call call, Response response) {
        String jsonNewsList = response.body().toString();
        NewsList newsList = new Gson().fromJson(jsonNewsList, NewsList.class);
        // A result without an item list leaves the collected items unchanged and still refreshes
        // the view.
        if (newsList.getResult().getNewsItems() != null) {
            newsItems.addAll(newsList.getResult().getNewsItems());
        }

        view.showContent(newsItems);
    }

    @Override
    public void onResponseValidationError(Call call, RequestExecutor.Status status) {
        // The failed call is kept so repeatInitialRequest can clone it.
        this.call = call;
        view.showError(status, true);
    }

    @Override
    public void onConnectionProblem(Call call, RequestExecutor.Status status) {
        this.call = call;
        view.showError(status, true);
    }

    @Override
    public void onServerError(Call call, RequestExecutor.Status status) {
        this.call = call;
        view.showError(status, true);
    }

    @Override
    public void onUnknownError(Call call, RequestExecutor.Status status) {
        this.call = call;
        view.showError(status, true);
    }

    /**
     * Sends a copy of the last call, as a call that has run cannot be sent again.
     */
    public void repeatInitialRequest() {
        // Needs a call stored by attachView or an error callback; the clone keeps the same token
        // and page.
        call = call.clone();
        new RequestExecutor().executeAsync(call, this);
    }

    @Override
    public String getPresenterTag() {
        return TAG;
    }
}
