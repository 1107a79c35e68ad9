package ru.edu.velmetia.mtimobile.mvp.temp;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.webinars.Webinar;
import ru.edu.velmetia.mtimobile.mvp.PresentersManagerOLD;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;

/**
 * Search-results presenter. It keeps one result list, and on a favorites toggle it also updates
 * the WebinarsPresenter found through PresentersManagerOLD.
 */
public class WebinarsSearchResultsPresenter implements MvpPresenter {

    /* Data */
    private int currentPage = 0;
    private int totalPages = 1;

    private int isArchive = 0;      // Является ли поиск по архиву или нет
    private String searchQuery = "";     // Сохраняем поисковой запрос
    private List<Webinar> webinarsList = new ArrayList<>(); // LMS webinars list
    private String token;           // Token

    private WebinarsSearchResultsView webinarsView;

    // Был ли изменен хоть один статус избранного
    private boolean someWebinarStatusChanged;


    /* Constructor */
    public WebinarsSearchResultsPresenter(WebinarsSearchResultsView view) {
        // The field is still null here, so the given view is always bound.
        if (webinarsView == null) webinarsView = view;
    }

    /* Module methods */
    public void setWebinarsView(WebinarsSearchResultsView view) {
        // A null argument is ignored, so the bound view stays.
        if (view != null) webinarsView = view;
    }

    public void notifyAdapter() {
        // After onDestroy no view is bound and there is nothing to notify.
        if (webinarsView != null) webinarsView.notifyAdapter();
    }

    // Release the view
    public void onDestroy() {
        webinarsView = null;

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

    public List<Webinar> getWebinarsList() {
        return webinarsList;
    }

    public void setWebinarsList(List<Webinar> webinarsList) {
        this.webinarsList = webinarsList;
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
     * True once any toggle here has succeeded. Only the setter resets it.
     */
    public boolean isSomeWebinarStatusChanged() {
        return someWebinarStatusChanged;
    }

    public void setSomeWebinarStatusChanged(boolean someWebinarStatusChanged) {
        this.someWebinarStatusChanged = someWebinarStatusChanged;
    }


    /* Toggle favorites */
    public void onToggleFavorites(final Context context, final int id, final boolean isAdding) {
        // Action 1 adds and 2 removes, as in WebinarsPresenter.
        Call<String> webinarAddToFavoritesCall = ApiFactory.getLmsService(context)
                .webinarAddToFavorites(getToken(), id, isAdding ? 1 : 2);
        webinarAddToFavoritesCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@android.support.annotation.NonNull Call<String> call,
                                   @android.support.annotation.NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        // A null or non-JSON body throws into the catch, which clears the progress
                        // flag and shows the error.
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        if (jsonObject.has("result")) {
                            // Обновляем статус избранного в списке webinarsList
                            updateFavoritesStatusInList(id, isAdding);
                            // Обновляем данные в WebiarsPresenter-е
                            updateWebinarsPresenterData(id, isAdding);
                            // Обновляем поисковой список
                            notifyAdapter();
                            // Set only after both lists were updated, so a failed toggle never
                            // marks a change.
                            someWebinarStatusChanged = true;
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
        // Only this presenter's list is reset on failure. The other presenter's items are not
        // touched.
        cancelProgressInList(id);
        notifyAdapter();
    }




    /* Private module methods */
    // Обновляем статус избранного в списке webinarsList
    private Webinar updateFavoritesStatusInList(int id, boolean isAdding) {
        for (int i=0; i <getWebinarsList().size(); i++) {
            if (getWebinarsList().get(i).getId() == id) {

                // Снимаем блокировку на добавление
                getWebinarsList().get(i).setProcessingFavorites(false);
                // Обновляем статус
                getWebinarsList().get(i).setInFavorites(isAdding ? 1 : 0);

                // Returns the list's own item, not a copy.
                return getWebinarsList().get(i);
            }
        }
        return null;
    }

    // Обновляем ласт данные в WebinarsPrsenter-e
    private void updateWebinarsPresenterData(int id, boolean isAdding) {

        // Holds the copy of the last matching schedule item, or null when no item matches.
        Webinar tmp = null; // Для хранения добавленного елемента

        // The cast assumes the tag maps to a WebinarsPresenter. When nothing is registered, null
        // is returned and only the search list changes.
        WebinarsPresenter presenterByTag = (WebinarsPresenter) PresentersManagerOLD.getInstance()
                .getPresenterByTag(WebinarsPresenter.TAG);

        if (presenterByTag != null) {

            // Обновляем
            for (int i = 0; i < presenterByTag.getWebinarsScheduleList().size(); i++) {
                if (presenterByTag.getWebinarsScheduleList().get(i).getId() == id) {

                    // Снимаем блокировку на добавление
                    presenterByTag.getWebinarsScheduleList().get(i).setProcessingFavorites(false);
                    // Обновляем статус
                    presenterByTag.getWebinarsScheduleList().get(i).setInFavorites(isAdding ? 1 : 0);
                    // Раскрытие в false
                    presenterByTag.getWebinarsScheduleList().get(i).setExpanded(false);

                    // This loop does not stop at a match, so tmp comes from the last item with
                    // this id.
                    tmp = new Webinar(presenterByTag.getWebinarsScheduleList().get(i));
                    // Снимаем раскрытие вебинара
                    tmp.setExpanded(false);
                }
            }
            // Если добавляем в избранное - просто добавляем этот вебинар в список
            if (isAdding) {
                // The other presenter's favorites list is changed in place, only when the schedule
                // holds the webinar. No notify is sent to its view from here.
                if (tmp != null) presenterByTag.getWebinarsFavoritesList().add(tmp);
                // Иначе - удалим его
            } else {
                for (int i=0; i<presenterByTag.getWebinarsFavoritesList().size(); i++) {
                    if (presenterByTag.getWebinarsFavoritesList().get(i).getId() == id) {
                        // Удаляем вебинар из списка
                        presenterByTag.getWebinarsFavoritesList().remove(i--);
                    }
                }
            }
        }
    }

    // Сброс блокировки добавления в список
    private void cancelProgressInList(int id) {
        for (int i=0; i< getWebinarsList().size(); i++) {
            if (getWebinarsList().get(i).getId() == id) {
                // Снимаем блокировку на добавление
                getWebinarsList().get(i).setProcessingFavorites(false);
            }
        }
    }

    @Override
    public String getPresenterTag() {
        // This presenter reports no tag, unlike WebinarsPresenter.TAG.
        return null;
    }
}
