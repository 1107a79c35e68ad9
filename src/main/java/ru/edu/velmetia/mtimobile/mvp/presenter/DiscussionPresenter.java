/*
 * Drives the post list of one forum discussion: it requests a page of posts around relativePostId,
 * keeps the merged result, and pushes it to an attached DiscussionView. The first page goes
 * through sendApiRequest or repeatApiRequest with the presenter itself as callback. Later pages at
 * either end come from loadMoreRequest through loadMoreCallback, and likes go through sendPostLike
 * and likeCallback. All three paths share result, callsArrayList and currentActivityState, and
 * state changes are mirrored in the ActivityState flags so updateView can replay them onto a
 * recreated view.
 */
package ru.edu.velmetia.mtimobile.mvp.presenter;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.v2.model.pojo.forumlike.ForumLike;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.ForumPosts;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.mvp.view.DiscussionView;
import ru.edu.velmetia.mtimobile.mvp.view.MvpView;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;
import ru.edu.velmetia.mtimobile.rest.MtiResponseValidator;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor.Status;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

/*
 * Класс-презентер для фргмента с обсуждением
 */
public class DiscussionPresenter implements MvpPresenter<DiscussionView>, RequestExecutor.ResponseCallback{

	
	/**
	 * The flags are independent rather than one state, so LOADING_MORE_NEXT and LOADING_MORE_PREV
	 * can drive the footer and header spinners alongside whichever of LOADING, CONTENT or ERROR is
	 * set; updateView replays each flag separately.
	 */
	public class ActivityState{
		public boolean LOADING = true;
		public boolean CONTENT = false;
		public boolean ERROR = false;
		public boolean LOADING_MORE_NEXT = false;
		public boolean LOADING_MORE_PREV = false;
		public boolean SHOW_HEADER = false;
	}
	
	/**
	 * These values are sent as the direction query parameter; loadMoreRequest uses NEXT and PREV
	 * to pick the anchor post, and loadMoreCallback reads the same value back from the request
	 * URL.
	 */
	public final static int DIRECTION_MIDDLE = 0;
	public final static int DIRECTION_NEXT = 1;
	public final static int DIRECTION_PREV = -1;
	
	private static final String TAG = "DiscussionPresenter";
	
	private DiscussionView view;
	private ru.edu.velmetia.mtimobile.model.pojo.forumposts.Result result;
	private Status currentError;
	private Call<String> lastCall;
	
	/**
	 * Set while a load-more request runs, so loadMoreRequest ignores further scroll triggers until
	 * a loadMoreCallback method clears it.
	 */
	private boolean loadingMore;
	/**
	 * Counts of posts still on the server below and above the loaded range, taken from moreNew and
	 * moreOld; aboveItemsCount > 0 is what shows the list header.
	 */
	private int belowItemsCount = 0;
	private int aboveItemsCount = 0;
	
	/**
	 * Each request is added here before it runs and removed by its callback, so detachView(true)
	 * can cancel whatever is still in flight.
	 */
	private List<Call> callsArrayList = new ArrayList<>();
	
	private int discussionId;       //Id обсуждения
	private int firstPostId;        //Id родительского поста
	private int relativePostId;     //Относительно которого делается запрос
	private int currentScrollPosition; // Последняя прокрученная позиция RecyclerView
    private Post selectedPost = null; // Текущий выделенный пост
    private ActivityState currentActivityState;
    private int direction;
    
    @Override
    public String getPresenterTag() {
    	return TAG;
    }
    
    public DiscussionPresenter(int discussionId, int firstPostId, int relativePostId, int direction) {
		this.discussionId = discussionId;
		this.firstPostId = firstPostId;
		this.relativePostId = relativePostId;
		currentActivityState = new ActivityState();
		this.direction = direction;
	}

	@Override
	public void attachView(DiscussionView view) {
		// Only a non-null view replaces the stored one; the calls below still use the argument.
		if (view != null) {
			this.view = view;
		}
		view.showLoading();
		sendApiRequest();
	}

	@Override
	public void updateView(DiscussionView view) {
		// With no result yet the first page is requested again; otherwise the stored flags, counts
		// and scroll position are replayed in this order so the new view matches the old one.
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
			view.recyclerViewFooterLoading(currentActivityState.LOADING_MORE_NEXT);
			view.recyclerViewHeaderLoading(currentActivityState.LOADING_MORE_PREV);
			view.showRecyclerViewHeader(currentActivityState.SHOW_HEADER);
			view.setBoundsCount(aboveItemsCount, belowItemsCount);
			view.setRecycleViewScrollPosition(currentScrollPosition);
		}
	}

	@Override
	public void detachView(boolean cancelCalls) {
		// With cancelCalls false both the view reference and the running calls are kept, so
		// responses arriving later still reach the old view.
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
	
	public void sendApiRequest() {
		currentActivityState.LOADING = true;
		// lastCall holds the call whose callback ran most recently; it is cancelled before a new
		// first-page request is made.
		if (lastCall != null)
			lastCall.cancel();
		// The cast requires the attached view to be an Android Context; the request asks for posts
		// of discussionId relative to relativePostId in the direction given to the constructor.
		Call<String> call = ApiFactory.getLmsService((Context) view).forumPosts(AccountManager.getInstance().getToken(), 
				discussionId, relativePostId, direction);
		callsArrayList.add(call);
		RequestExecutor executor = new RequestExecutor();
		executor.setResponseValidator(new MtiResponseValidator());
		executor.executeAsync(call, this);
	}
	
	/**
	 * Unlike sendApiRequest, it also clears CONTENT and ERROR, leaves lastCall alone and shows the
	 * loading state itself, for retrying after an error.
	 */
	public void repeatApiRequest() {
		currentActivityState.LOADING = true;
		currentActivityState.CONTENT = false;
		currentActivityState.ERROR = false;
		Call<String> call = ApiFactory.getLmsService((Context) view).forumPosts(AccountManager.getInstance().getToken(), 
				discussionId, relativePostId, direction);
		callsArrayList.add(call);
		RequestExecutor executor = new RequestExecutor();
		executor.setResponseValidator(new MtiResponseValidator());
		executor.executeAsync(call, this);
		view.showLoading();
	}

	

	@Override
	public void onResponse(Call call, Response response) {
		currentActivityState.LOADING = false;
		currentActivityState.CONTENT = true;
		currentActivityState.ERROR = false;
		callsArrayList.remove(call);
		lastCall = call;
		// The response body is parsed as JSON text through its toString.
		ForumPosts content = 
				new Gson().fromJson(response.body().toString(), ForumPosts.class);
		result = content.getResult();
		// Posts are sorted oldest first, so index 0 and the last index are the anchors
		// loadMoreRequest uses for PREV and NEXT.
		Collections.sort(result.getPostsList(), new PostsTimeComparator());
        fillPostsWithParentsNames(result.getPostsList(), result.getParentsList(), firstPostId);
        // The server timestamp is recorded with RelativeDateBuilder before the view formats the
        // posts.
        RelativeDateBuilder.setupTimestampDiff(content.getParams().getServerTimestamp());
        // For example moreOld 3 shows the header below, while moreOld 0 hides it.
        aboveItemsCount = result.getMoreOld();
        belowItemsCount = result.getMoreNew();
		currentActivityState.SHOW_HEADER = aboveItemsCount > 0 ? true : false;
        view.showContent(result);	
	}


	@Override
	public void onResponseValidationError(Call call, Status code) {
		currentActivityState.LOADING = false;
		currentActivityState.CONTENT = false;
		currentActivityState.ERROR = true;
		callsArrayList.remove(call);
		currentError = code;
		lastCall = call;
        view.showError(code, true);
	}
	
	@Override
	public void onConnectionProblem(Call call, Status code) {
		// Connection, server and unknown errors all take the same path as a validation error and
		// replace the content with a full error.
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
	
	
	//Компоратор для сортировки списка постов по дате
	private class PostsTimeComparator implements Comparator<Post> {
        @Override
        public int compare(Post post, Post post2) {
            // Subtracts creation times to order posts oldest first: created 100 against 250 gives
            // -150, so the post created at 100 comes first.
            return post.getCreated().intValue()-post2.getCreated().intValue();
        }
    }
	
	 /*
     * Функция ищет соответствующего родителя и записывает его имя
     */
    private void fillPostsWithParentsNames(List<Post> posts, List<Post> parents, int firstId){
        // Posts whose parent is firstId are skipped, so replies to the root post get no parent
        // name; every other post takes the creator's first and last name from the parent with the
        // same id, and keeps its old name when no parent matches.
        for (Post post: posts) {
        	if (post.getParentId().equals(firstId)) { 
        		continue;
        	}
            for (Post parent: parents){
                if (post.getParentId().equals(parent.getId())){
                    post.setParentName(parent.getCreatorFirstName()+" "+parent.getCreatorLastName());
                    break;
                }
            }
        }
    }
    
    
    /*
     * Подгрузка постов в ленту (бесконечный скролл)
     */
    private RequestExecutor.ResponseCallback loadMoreCallback = new RequestExecutor.ResponseCallback() {
		@Override
		public void onConnectionProblem(Call call, Status code) {
			// Inside this callback the unqualified onResponseValidationError resolves to the
			// callback's own method, so a failed page only shows a load-more error and leaves the
			// loaded posts and the ERROR flag untouched.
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
			currentActivityState.LOADING_MORE_NEXT = false;
			currentActivityState.LOADING_MORE_PREV = false;
			callsArrayList.remove(call);
			loadingMore = false;
			// The direction and anchor id are read back from the request URL; each keeps its
			// default (NEXT, 0) when its parameter cannot be parsed.
			int direction = DIRECTION_NEXT;
			int postid = 0;
			try {
				Uri uri = Uri.parse(call.request().url().toString());
				direction = Integer.parseInt(uri.getQueryParameter("direction"));
				postid = Integer.parseInt(uri.getQueryParameter("postid"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ForumPosts content = new Gson().fromJson(response.body().toString(), ForumPosts.class);
			// The anchor post is already in result because loadMoreRequest took its id from there,
			// so its copy in the page is dropped before merging; removePostFromList edits the page
			// list in place, so the size passed to updateRecyclerView below excludes it.
			result.getPostsList().addAll(removePostFromList(content.getResult().getPostsList(), postid));
			// Re-sorting the whole list puts the new posts before or after the old ones by time,
			// whichever direction they came from.
			Collections.sort(result.getPostsList(), new PostsTimeComparator());
            // Only the new page's parents are searched; posts named on earlier pages keep their
            // names when no new parent matches.
            fillPostsWithParentsNames(result.getPostsList(), content.getResult().getParentsList(), firstPostId);
            // Only the count on the side that was loaded is updated; DIRECTION_MIDDLE changes
            // neither.
            if (direction == DIRECTION_PREV) {
            	aboveItemsCount = content.getResult().getMoreOld();   	
            } else if (direction == DIRECTION_NEXT) {
            	belowItemsCount = content.getResult().getMoreNew();
            }
            currentActivityState.SHOW_HEADER = aboveItemsCount > 0 ? true : false;
            view.showRecyclerViewHeader(currentActivityState.SHOW_HEADER);
            view.setBoundsCount(aboveItemsCount, belowItemsCount);
            view.updateRecyclerView(result, aboveItemsCount > 0 ? true : false, content.getResult().getPostsList().size(), direction);
		}

		@Override
		public void onResponseValidationError(Call call, Status code) {
			// Clearing loadingMore and the LOADING_MORE_* flags, and the spinners with them, lets
			// the user retry.
			loadingMore = false;
			currentActivityState.LOADING_MORE_NEXT = false;
			currentActivityState.LOADING_MORE_PREV = false;
			callsArrayList.remove(call);
			view.recyclerViewFooterLoading(false);
			view.recyclerViewHeaderLoading(false);
			view.showLoadingMoreError(code);
			view.showRecyclerViewHeader(aboveItemsCount > 0 ? true : false);
		}
	};
    
	//Загрузка данных при подскроле к границам списка
	public void loadMoreRequest(int direction) {
		// Requires a loaded, non-empty result. NEXT anchors on the last, newest post and PREV on
		// the first, oldest one, since posts are kept sorted oldest first; any other direction
		// sends postid 0.
		if (!loadingMore) {
			currentActivityState.LOADING_MORE_NEXT = direction == DIRECTION_NEXT ? true : false;
			currentActivityState.LOADING_MORE_PREV = direction == DIRECTION_PREV ? true : false;
			loadingMore = true;
			int postid = 0;
			if (direction == DIRECTION_NEXT) {
				postid = result.getPostsList().get(result.getPostsList().size() - 1).getId();
			} else if (direction == DIRECTION_PREV) {
				postid = result.getPostsList().get(0).getId();
			}
			Call<String> call = ApiFactory.getLmsService((Context) view).forumPosts(
					AccountManager.getInstance().getToken(), discussionId, postid, direction);
			callsArrayList.add(call);
			RequestExecutor executor = new RequestExecutor();
			executor.setResponseValidator(new MtiResponseValidator());
			executor.executeAsync(call, loadMoreCallback);
		}
	}
	
	  //Удаляет из списка пост с идентификатором postId
	private List<Post> removePostFromList(List<Post> postsList, int postId) {
		// Removes only the first post with postId and edits the given list in place; with no match
		// the list comes back unchanged.
		Iterator<Post> iterator = postsList.iterator();
		Post postForRemove = null;
		while (iterator.hasNext()) {
			Post post = iterator.next();
			if (post.getId().equals(postId)) {
				postForRemove = post;
				break;
			}
		}
		if (postForRemove != null) {
			postsList.remove(postForRemove);
		}
		return postsList;
	}
	
	/*
     * Лайк поста
     */
    private RequestExecutor.ResponseCallback likeCallback = new RequestExecutor.ResponseCallback() {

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

        @Override
        public void onResponse(Call call, Response response) {
            callsArrayList.remove(call);
            try {
                // The liked post's id is read from the request URL; if parsing the id or the body
                // throws, the error is only printed and the view gets no counts.
                int postId = Integer.parseInt(Uri.parse(call.request().url().toString()).getQueryParameter("postid"));
                ru.edu.velmetia.mtimobile.v2.model.pojo.forumlike.Result result = new Gson().fromJson(response.body().toString(), ForumLike.class).getResult();
                view.notifyPostLike(postId,
                        result.getLikes().intValue(),
                        result.getDislikes().intValue(),
                        result.getYourLike().intValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResponseValidationError(Call call, Status code) {
            callsArrayList.remove(call);
            view.showError(code, false);
            try {
                int postId = Integer.parseInt(Uri.parse(call.request().url().toString()).getQueryParameter("postid"));
                // Pairs with the notifyPostLike(postId, false) made in sendPostLike; on success
                // the count overload is called instead.
                view.notifyPostLike(postId, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
	
	
	public void sendPostLike(int postId, int value) {
		Call<String> call = ApiFactory.getLmsService((Context) view).forumLike(
				AccountManager.getInstance().getToken(), postId, value);
		callsArrayList.add(call);
        // The view is told before the request starts; likeCallback later answers with either the
        // new counts or notifyPostLike(postId, true).
        view.notifyPostLike(postId, false);
        RequestExecutor executor = new RequestExecutor();
        executor.setResponseValidator(new MtiResponseValidator());
        executor.executeAsync(call, likeCallback);
	}
	
	public Post getSelectedPost() {
		return selectedPost;
	}
	
	public void setSelectedPost(Post post) {
		selectedPost = post;
	}
	
	/**
	 * Kept so updateView can restore the list position on a recreated view.
	 */
	public void setCurrentScrollPosition(int scrollPosition) {
		currentScrollPosition = scrollPosition;
	}
	
	/**
	 * Returns the live flags object itself, so changes made by the caller affect what updateView
	 * replays.
	 */
	public ActivityState getActivityState() {
		return currentActivityState;
	}
}
