/*
 * Holds the state of a webinar schedule screen that has a favorites tab. That state is the paging
 * and search values, the schedule and favorites lists, a fragment map and an attached view.
 * onToggleFavorites sends an add or remove request to the LMS service. Its callback edits both
 * lists in place, then asks the view, if one is still attached, to refresh the matching adapters.
 * Success and failure both clear the webinar's in-progress favorites flag. The view is set in the
 * constructor, can be replaced through setPresenterView, and is dropped by onDestroy, after which
 * notifications are skipped.
 */
package ru.edu.velmetia.mtimobile.mvp.temp;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.webinars.Webinar;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;

public class WebinarsPresenter implements MvpPresenter{

    // Presenter tag
    public static String TAG = "webinars_presenter";

    // Pages
    public static final String FRAGMENT_SCHEDULE = "fragment_schedule";
    public static final String FRAGMENT_FAVORITES = "fragment_favorites";

    /* Data */
    private int currentPage = 0;
    /**
     * Defaults are page 0 of 1 total, and isArchive is an int flag that starts at 0.
     */
    private int totalPages = 1;
    private int isArchive = 0;           // Является ли поиск по архиву или нет

    private String searchQuery = "";     // Сохраняем поисковой запрос
    private String token;                // Token

    // Webinars list
    private List<Webinar> webinarsScheduleList = new ArrayList<>();
    /**
     * Filled from the schedule: an addition appends a new Webinar built from the matching schedule
     * entry.
     */
    private List<Webinar> webinarsFavoritesList = new ArrayList<>();

    // Фрагменты (Связываем с вью)
    private HashMap<String, Fragment> fragmentHashMap = new HashMap<>();

    // Подключение вью
    private WebinarsView webinarsView;



    /**
     * A null argument is ignored, so this can never detach the view; only onDestroy clears it.
     */
    public void setPresenterView(WebinarsView webinarsView) {
        if (webinarsView != null) this.webinarsView = webinarsView;
    }

    /* Constructor */
    public WebinarsPresenter(WebinarsView view) {
        // The field is always null while the constructor runs, so the given view is stored as is,
        // even when it is null.
        if (webinarsView == null) webinarsView = view;
    }

    /* Module methods */
    // Schedule adapter notify
    public void notifyScheduleAdapter(){
        // After onDestroy the view is null and there is nothing to notify.
        if (webinarsView != null) webinarsView.notifyScheduleAdapter();
    }

    // Favorites adapter notify
    public void notifyFavoritesAdapter() {
        if (webinarsView != null) webinarsView.notifyFavoritesAdapter();
    }

    // Release the view
    public void onDestroy() {
        // A favorites call still in flight after this keeps updating the lists, and only the
        // adapter notifications are skipped.
        webinarsView = null;
    }

    @Override
    public String getPresenterTag() {
        return TAG;
    }




    /* Model methods */
    public int getCurrentPage() {
        return currentPage;
    }
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getIsArchive() {
        return isArchive;
    }
    public void setIsArchive(int isArchive) {
        this.isArchive = isArchive;
    }

    public String getSearchQuery() {
        return searchQuery;
    }
    public void setSearchQuery(String search) {
        this.searchQuery = search;
    }

    public List<Webinar> getWebinarsScheduleList() {
        return webinarsScheduleList;
    }
    public void setWebinarsScheduleList(List<Webinar> webinarsList) {
        this.webinarsScheduleList = webinarsList;
    }

    public List<Webinar> getWebinarsFavoritesList() {
        return webinarsFavoritesList;
    }
    public void setWebinarsFavoritesList(List<Webinar> webinarsFavoritesList) {
        this.webinarsFavoritesList = webinarsFavoritesList;
    }

    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }

    public int getTotalPages() {
        return totalPages;
    }
    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    /**
     * Returns the presenter's own map, so changes by callers affect this presenter.
     */
    public HashMap<String, Fragment> getFragmentHashMap() {
        return fragmentHashMap;
    }
    public void setFragmentHashMap(HashMap<String, Fragment> fragmentHashMap) {
        this.fragmentHashMap = fragmentHashMap;
    }



    /* Toggle favorites */
    public void onToggleFavorites(final Context context, final int id, final boolean isAdding) {
        // The third argument encodes the action, 1 to add and 2 to remove. The token is whatever
        // setToken last stored, or null if it was never set.
        Call<String> webinarAddToFavoritesCall = ApiFactory.getLmsService(context)
                .webinarAddToFavorites(getToken(), id, isAdding ? 1 : 2);

        // The request runs asynchronously, and Retrofit on Android delivers both callbacks on the
        // main thread, where the Toast and adapter calls run.
        webinarAddToFavoritesCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@android.support.annotation.NonNull Call<String> call,
                                   @android.support.annotation.NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        // A null body throws here. Like a JSON parse error or a missing result
                        // key, it lands in the catch below and is handled as a failure.
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        if (jsonObject.has("result")) {
                            // Обновляем статус избранного в списке webinarsList
                            final Webinar webinarForTransfer = updateFavoritesStatusInList(id, isAdding);
                            // When adding, the new entry goes to the end of favorites only if the
                            // webinar exists in the schedule list. Otherwise favorites stay
                            // unchanged and only the schedule adapter is notified.
                            if (isAdding) {
                                if (webinarForTransfer != null) {
                                    getWebinarsFavoritesList().add(webinarForTransfer);
                                    notifyFavoritesAdapter();
                                }
                            // Если удаляем - то удаляем из избранного
                            } else {
                                // Удаляем вебинар из списка
                                removeWebinarFromList(id);
                                notifyFavoritesAdapter();
                            }
                            // Runs after every successful result, for add and remove alike, even
                            // when the id was not found in the schedule.
                            notifyScheduleAdapter();
                        } else throw new Exception();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.couldnt_add_remove_from_favorites,
                                Toast.LENGTH_LONG).show();
                        // Снимаем прогресс
                        cancelAddingToFavoritesProgress(id);
                    }
                } else {
                    Toast.makeText(context, R.string.couldnt_add_remove_from_favorites,
                            Toast.LENGTH_LONG).show();
                    // Снимаем прогресс
                    cancelAddingToFavoritesProgress(id);
                }
            }

            @Override
            public void onFailure(@android.support.annotation.NonNull Call<String> call,
                                  @android.support.annotation.NonNull Throwable t) {
                Toast.makeText(context, R.string.couldnt_add_remove_from_favorites,
                        Toast.LENGTH_LONG).show();
                // Снимаем прогресс
                cancelAddingToFavoritesProgress(id);
            }
        });
    }
    // Отмена действия добавления в избранное
    private void cancelAddingToFavoritesProgress(int id) {
        // The flag is cleared in both lists, so both adapters are refreshed.
        cancelProgressInList(id);
        notifyScheduleAdapter();
        notifyFavoritesAdapter();
    }




    /* Private module methods */
    // Обновляем статус избранного в списке webinarsList
    private Webinar updateFavoritesStatusInList(int id, boolean isAdding) {
        // Only the first schedule entry with a matching id is updated. The method returns null
        // when no entry matches.
        for (int i=0; i <getWebinarsScheduleList().size(); i++) {
            if (getWebinarsScheduleList().get(i).getId() == id) {

                // Снимаем блокировку на добавление
                getWebinarsScheduleList().get(i).setProcessingFavorites(false);
                // Обновляем статус
                getWebinarsScheduleList().get(i).setInFavorites(isAdding ? 1 : 0);

                // The favorites entry is a new Webinar built from the schedule one, with expanded
                // set to false.
                Webinar webinar = new Webinar(getWebinarsScheduleList().get(i));
                webinar.setExpanded(false);
                return webinar;
            }
        }
        return null;
    }

    // Удаляем вебинар из списка избранного
    private void removeWebinarFromList(int id) {
        for (int i=0; i < getWebinarsFavoritesList().size(); i++) {
            if (getWebinarsFavoritesList().get(i).getId() == id) {
                // The post-decrement keeps i on the same slot after a removal, so the element
                // shifted into it is checked too and every duplicate is removed. For example, ids
                // [5,5,7] with id 5 leave [7].
                getWebinarsFavoritesList().remove(i--);
            }
        }
    }

    // Сброс блокировки добавления в список
    private void cancelProgressInList(int id) {
        // В списке расписание
        for (int i=0; i<getWebinarsScheduleList().size(); i++) {
            // Every matching entry in each list is reset, not just the first.
            if (getWebinarsScheduleList().get(i).getId() == id) {
                // Снимаем блокировку на добавление
                getWebinarsScheduleList().get(i).setProcessingFavorites(false);
            }
        }
        // В списке избранного
        for (int i=0; i<getWebinarsFavoritesList().size(); i++) {
            if (getWebinarsFavoritesList().get(i).getId() == id) {
                // Снимаем блокировку на добавление
                getWebinarsFavoritesList().get(i).setProcessingFavorites(false);
            }
        }

    }


}
