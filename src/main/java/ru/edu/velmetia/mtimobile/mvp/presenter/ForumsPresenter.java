/*
 * Loads the forum category tree with the account token when a view is attached and keeps the
 * result across view recreation. A successful response is parsed with Gson into categories and
 * forums, and these are linked into a tree indexed by category id. The server timestamp from the
 * response goes to RelativeDateBuilder, and the root category is shown. A LOADING, CONTENT or
 * ERROR state and the last error status are kept, so updateView can restore the matching screen
 * without refetching once data exists. getCategoryById gives callers access to the loaded
 * categories.
 */
package ru.edu.velmetia.mtimobile.mvp.presenter;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.model.pojo.forumcategory.Category;
import ru.edu.velmetia.mtimobile.model.pojo.forumcategory.Forum;
import ru.edu.velmetia.mtimobile.model.pojo.forumcategory.ForumCategory;
import ru.edu.velmetia.mtimobile.mvp.view.ForumsView;
import ru.edu.velmetia.mtimobile.mvp.view.MvpView;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;
import ru.edu.velmetia.mtimobile.rest.MtiResponseValidator;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

public class ForumsPresenter implements MvpPresenter<ForumsView>, RequestExecutor.ResponseCallback {

    private static final String TAG = "ForumsPresenter";

    private ForumsView view;
    /**
     * Kept so updateView can show the same error on a recreated view.
     */
    private RequestExecutor.Status currentError;
    /**
     * Holds ActivityState values; updateView compares it by identity.
     */
    private Enum currentActivityState = ActivityState.LOADING;
    /**
     * Null until the first successful response; updateView and getCategoryById treat null as
     * "nothing loaded yet".
     */
    private HashMap<Integer, Category> categoriesMap;
    private Call<String> lastCall;

    public ForumsPresenter() { }

    @Override
    public void attachView(ForumsView forumsView) {
        if (forumsView != null) view = forumsView;
        // Uses the parameter rather than the field to show loading before the request goes out.
        forumsView.showLoading(true);
        sendApiRequest();
    }

    @Override
    public void updateView(ForumsView view) {
        this.view = view;
        // With no map, nothing has loaded, so a fresh request is sent; otherwise the saved state
        // chooses which screen to restore.
        if (categoriesMap == null) sendApiRequest();
        else if (currentActivityState == ActivityState.CONTENT) view.showFragment();
        else if (currentActivityState == ActivityState.ERROR) view.showError(currentError, true);
        else if (currentActivityState == ActivityState.LOADING) view.showLoading(true);
    }

    @Override
    public void detachView(boolean viewIsBeingDestroyedPermanently) {
        if (viewIsBeingDestroyedPermanently){
            view = null;
            lastCall.cancel();
        }
    }

    @Override
    public MvpView getView() {
        return view;
    }

    @Override
    public void onResponse(Call call, Response response) {
        currentActivityState = ActivityState.CONTENT;
        // Stored so detachView can cancel it.
        lastCall = call;

        ForumCategory category = new Gson().fromJson(response.body().toString(), ForumCategory.class);
        categoriesMap = getCategoriesMap(category.getResult().getCategoriesList(), category
                .getResult().getForumsList());
        RelativeDateBuilder.setupTimestampDiff(category.getParams().getServerTimestamp());
        // Shows the first category found with no parent.
        view.showContent(getRootCategory(categoriesMap));
    }

    @Override
    public void onResponseValidationError(Call call, RequestExecutor.Status status) {
        currentActivityState = ActivityState.ERROR;
        currentError = status;
        // Each error callback records the state, status and call the same way, so updateView can
        // restore the error screen.
        lastCall = call;
        view.showError(status, true);
    }

    @Override
    public void onConnectionProblem(Call call, RequestExecutor.Status status) {
        currentActivityState = ActivityState.ERROR;
        currentError = status;
        lastCall = call;
        view.showError(status, true);
    }

    @Override
    public void onServerError(Call call, RequestExecutor.Status status) {
        currentActivityState = ActivityState.ERROR;
        currentError = status;
        lastCall = call;
        view.showError(status, true);
    }

    @Override
    public void onUnknownError(Call call, RequestExecutor.Status status) {
        currentActivityState = ActivityState.ERROR;
        currentError = status;
        lastCall = call;
        view.showError(status, true);
    }

    private void sendApiRequest() {
        currentActivityState = ActivityState.LOADING;
        lastCall = ApiFactory.getLmsService((Context)view).forumCategory(
                AccountManager.getInstance().getToken());
        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.setResponseValidator(new MtiResponseValidator());
        requestExecutor.executeAsync(lastCall, this);
    }

    /**
     * Retry path: builds a fresh call instead of reusing the finished one, and shows loading
     * itself.
     */
    public void repeatApiRequest() {
        currentActivityState = ActivityState.LOADING;
        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.setResponseValidator(new MtiResponseValidator());
        Call<String> call = ApiFactory.getLmsService((Context)view).forumCategory(AccountManager
                .getInstance().getToken());
        lastCall = call;
        requestExecutor.executeAsync(call, this);
        view.showLoading(true);
    }

    /**
     * Links forums to categories and categories to parents, and returns them keyed by id. For
     * example, categories 1 (parent 0) and 2 (parent 1) with a forum in category 2: the forum
     * joins 2's forum list; 2 gets parent map.get(1) and is added to 1's child list; 1 gets
     * map.get(0), which is null.
     */
    private HashMap<Integer, Category> getCategoriesMap(List<Category> categories, List<Forum>
            forums) {
        List<Category> categoriesRoot = new ArrayList<>();
        for (Forum forum : forums) {
            for (Category category : categories) {
                // equals compares the boxed ids by value; == would compare object identity.
                if (forum.getCategoryid().equals(category.getId())) {
                    forum.setParentCategory(category);
                    // Appends to the lists carried by the parsed objects; each response is parsed
                    // into new objects first.
                    category.getForumsList().add(forum);
                }
            }
        }

        HashMap<Integer, Category> categoryMap = new HashMap<>();
        for (int i = 0; i < categories.size(); i++) {
            categoryMap.put(categories.get(i).getId(), categories.get(i));
        }

        for (int i = 0; i < categories.size(); i++) {
            // A parent id missing from the map, such as 0 or null, leaves the parent null and adds
            // no child link.
            categories.get(i).setParentCategory(categoryMap.get(categories.get(i).getParentid()));
            if (categories.get(i).getParentCategory() != null) categories.get(i).getParentCategory()
                    .getCategoriesList().add(categories.get(i));
        }

        for (Category category : categories) {
            if (category.getParentid() == null || category.getParentid() == 0)
                categoriesRoot.add(category);
        }
        return categoryMap;
    }

    private Category getRootCategory(HashMap<Integer, Category> categoriesMap) {
        // If several categories have no parent, HashMap iteration order decides which one is
        // returned; an empty map gives null.
        for (Category category : categoriesMap.values()) {
            if (category.getParentCategory() == null) return category;
        }
        return null;
    }

    public Category getCategoryById (int categoryId) {
        // Null before the first successful load, and also for an unknown id.
        if (categoriesMap == null) return null;
        return categoriesMap.get(categoryId);
    }

    @Override
    public String getPresenterTag() {
        return TAG;
    }

    /**
     * Which screen the presenter last put up.
     */
    enum ActivityState {LOADING, CONTENT, ERROR}
}
