/*
 * Loads the discussion list of one forum and shows it in a ForumView, ordered by most recent
 * activity first. sendApiRequest fetches the first page either as a full load or as a refresh, and
 * the presenter's own callbacks store the result. loadMoreRequest appends further pages through
 * loadMoreCallback, and updateData replaces the list from a JSON body. A single ActivityState
 * value records the screen's mode so updateView can replay it on a recreated view, and each path
 * that receives data hides the list footer once all discussions are loaded.
 */
package ru.edu.velmetia.mtimobile.mvp.presenter;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions.Discussion;
import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions.ForumDiscussions;
import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions.Result;
import ru.edu.velmetia.mtimobile.mvp.view.ForumView;
import ru.edu.velmetia.mtimobile.mvp.view.MvpView;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;
import ru.edu.velmetia.mtimobile.rest.MtiResponseValidator;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor.Status;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

public class ForumPresenter implements MvpPresenter<ForumView>, RequestExecutor.ResponseCallback{

	
	/**
	 * Exactly one mode holds at a time; REFRESH differs from LOADING in calling showLoading(false)
	 * instead of showLoading(true).
	 */
	enum ActivityState{
		LOADING,
		CONTENT,
		ERROR,
		LOADING_MORE,
		REFRESH,
	}
	
	private static final String TAG = "ForumPresenter";
	
	private ForumView view;
	private ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions.Result result;
	private Status currentError;
	private boolean loadingMore;
	/**
	 * True while a refresh request runs; it decides whether a failure keeps the list or shows a
	 * full error, and either first-page callback clears it.
	 */
	private boolean refreshing;
	private int forumId;            //Id форума
	private int scrollPosition;     //Позиция которая прокрутили 
	private ActivityState currentActivityState = ActivityState.LOADING;
	private Call<String> lastCall;
	
	private List<Call> callsArrayList = new ArrayList<>();
	
	@Override
	public String getPresenterTag() {
		return TAG;
	}
	
	public ForumPresenter(int forumId, int scrollPosition) {
		this.forumId = forumId;
		this.scrollPosition = scrollPosition;
	}
	
	@Override
	public void attachView(ForumView view) {
		if (view != null) {
			this.view = view;
		}
		view.showLoading(true);
		sendApiRequest(refreshing);
	}

	@Override
	public void updateView(ForumView view) {
		this.view = view;
		if (result == null) {
			sendApiRequest(refreshing);
		} else {
			// Each case mirrors what that mode showed; LOADING_MORE hides the footer button just
			// as loadMoreRequest does.
			switch (currentActivityState) {
			case CONTENT: view.showContent(result); break;
			case ERROR: view.showError(currentError, true); break;
			case LOADING: view.showLoading(true); break;
			case LOADING_MORE: view.showListViewFooterBtn(false); break;
			case REFRESH: view.showLoading(false); break;
			}
			// The footer is hidden when the list holds at least discussionCount items or none at
			// all; for example 20 loaded of 20 hides it, while 20 of 35 keeps it.
			if (result.getDiscussionsList().size() >= result.getDiscussionCount() 
					|| result.getDiscussionsList().size() == 0) {
				view.showListViewFooter(false);
			}
		}
		// Runs even when result is null, so the saved position reaches the view before any data
		// arrives.
		view.updateScrollPosition(scrollPosition);
	}

	@Override
	public void detachView(boolean cancelCalls) {
		if (cancelCalls) {
			this.view = null;
			Iterator<Call> iterator = callsArrayList.iterator();
			while (iterator.hasNext()) {
				Call call = iterator.next();
				call.cancel();
			}
		}
	}

	@Override
	public MvpView getView() {
		return this.view;
	}
	
	public void sendApiRequest(boolean refreshing) {
		if (refreshing) {
			currentActivityState = ActivityState.REFRESH;
		} else {
			currentActivityState = ActivityState.LOADING;
		}
		this.refreshing = refreshing;
		if (lastCall != null)
			lastCall.cancel();
		// The two zero arguments request the first page; loadMoreRequest passes a discussion id in
		// the first of them.
		Call<String> call = ApiFactory
				.getLmsService((Context) view).forumDiscussions(
						AccountManager.getInstance().getToken(), forumId, 0, 0);
		callsArrayList.add(call);
		RequestExecutor executor = new RequestExecutor();	
		executor.setResponseValidator(new MtiResponseValidator());
		executor.executeAsync(call, this);
	}
	
	/**
	 * Retries a failed load as a full load with the loading screen, without cancelling lastCall or
	 * changing refreshing.
	 */
	public void repeatApiRequest() {
		currentActivityState = ActivityState.LOADING;
		Call<String> call = ApiFactory
				.getLmsService((Context) view).forumDiscussions(
						AccountManager.getInstance().getToken(), forumId, 0, 0);
		callsArrayList.add(call);
		RequestExecutor executor = new RequestExecutor();
		executor.setResponseValidator(new MtiResponseValidator());
		executor.executeAsync(call, this);	
		view.showLoading(true);
	}

	

	@Override
	public void onResponse(Call call, Response response) {
		currentActivityState = ActivityState.CONTENT;
		lastCall = call;
		ForumDiscussions content = 
				new Gson().fromJson(response.body().toString(), ForumDiscussions.class);
		result =  content.getResult();
		// Sorted by last post time, newest first, so the last element is the anchor for
		// loadMoreRequest.
		Collections.sort(result.getDiscussionsList(), new DiscussionTimeComparator());
		RelativeDateBuilder.setupTimestampDiff(content.getParams().getServerTimestamp());
		view.showContent(result);
		// showContent runs in both cases; a refresh also pushes the new result into the list and
		// ends the refresh.
		if (refreshing) {
			view.updateListView(result);
			refreshing = false;
		}
		if (result.getDiscussionsList().size() >= result.getDiscussionCount() 
				|| result.getDiscussionsList().size() == 0) {
			view.showListViewFooter(false);
		}
	}


	@Override
	public void onResponseValidationError(Call call, Status code) {
		// A failed refresh keeps the list already shown, so the state returns to CONTENT and
		// showError gets false instead of true.
		if (refreshing) {
			currentActivityState = ActivityState.CONTENT;
		} else {
			currentActivityState = ActivityState.ERROR;
		}
		callsArrayList.remove(call);
		currentError = code;
		lastCall = call;
        view.showError(code, !refreshing);
        refreshing = false;
	}
	
	@Override
	public void onConnectionProblem(Call call, Status code) {
		onResponseValidationError(call, code);	
	}

	@Override
	public void onServerError(Call call, Status code) {
		onResponseValidationError(call, code);
	}

	@Override
	public void onUnknownError(Call call, Status code) {
		onResponseValidationError(call, code);
	}
	
	
	//Компоратор для сортировки списка обсуждений по времени последнего поста
	private class DiscussionTimeComparator implements Comparator<Discussion> {
        @Override
        public int compare(Discussion discussion, Discussion discussion2) {
            // Subtracts in reverse order for newest first: last post times 500 and 900 give 900 -
            // 500 = 400 > 0, so the discussion at 900 sorts first.
            return discussion2.getLastPostTime().intValue()-discussion.getLastPostTime().intValue();
        }
    }
	
	
	private RequestExecutor.ResponseCallback loadMoreCallback = new RequestExecutor.ResponseCallback() {
		@Override
		public void onConnectionProblem(Call call, Status code) {
			// These resolve to this callback's own onResponseValidationError, so a failed page
			// keeps the list and only shows the footer button again.
			onResponseValidationError(call, code);	
		}

		@Override
		public void onServerError(Call call, Status code) {
			onResponseValidationError(call, code);	
		}

		@Override
		public void onUnknownError(Call call, Status code) {
			onResponseValidationError(call, code);	
		}

		@Override
		public void onResponse(Call call, Response response) {
			currentActivityState = ActivityState.CONTENT;
			loadingMore = false;
			ForumDiscussions content = new Gson().fromJson(response.body().toString(), ForumDiscussions.class);
			// The new page is appended and the whole list re-sorted, so discussions from different
			// pages interleave by last post time.
			result.getDiscussionsList().addAll(content.getResult().getDiscussionsList());
			Collections.sort(result.getDiscussionsList(), new DiscussionTimeComparator());
			view.updateListView(result);
			view.updateScrollPosition(scrollPosition);
			view.showListViewFooterBtn(true);
			// Here the empty check looks at the new page, so an empty page hides the footer even
			// when discussionCount has not been reached.
			if (result.getDiscussionsList().size() >= result.getDiscussionCount() 
					|| content.getResult().getDiscussionsList().size() == 0) {
				view.showListViewFooter(false);
			}
		}

		@Override
		public void onResponseValidationError(Call call, Status code) {
			currentActivityState = ActivityState.CONTENT;
			loadingMore = false;
			callsArrayList.remove(call);
			view.showLoadingMoreError(code);
			view.showListViewFooterBtn(true);
		}
	};
	
	
	public void loadMoreRequest() {
		if (!loadingMore) {
			currentActivityState = ActivityState.LOADING_MORE;
			loadingMore = true;
			// Requires a non-empty result; the id of the last discussion, the one whose last post
			// is oldest after sorting, anchors the next page.
			int discussionLastElement = result.getDiscussionsList().get(
					result.getDiscussionsList().size() - 1).getId();
			Call<String> call = ApiFactory
				.getLmsService((Context) view).forumDiscussions(
						AccountManager.getInstance().getToken(), forumId, discussionLastElement, 0);
			callsArrayList.add(call);
			RequestExecutor executor = new RequestExecutor();
			executor.setResponseValidator(new MtiResponseValidator());
			executor.executeAsync(call, loadMoreCallback);
			view.showListViewFooterBtn(false);
		}
	}
	
	public void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}
	
	/**
	 * The body is parsed as a bare Result rather than a ForumDiscussions wrapper and replaces the
	 * current list, putting the screen in CONTENT mode; the server timestamp is not updated here.
	 */
	public void updateData(String body) {
		currentActivityState = ActivityState.CONTENT;
		result =  new Gson().fromJson(body, Result.class);
		Collections.sort(result.getDiscussionsList(), new DiscussionTimeComparator());
		view.updateListView(result);
		if (result.getDiscussionsList().size() >= result.getDiscussionCount() 
				|| result.getDiscussionsList().size() == 0) {
			view.showListViewFooter(false);
		}
	}

}
