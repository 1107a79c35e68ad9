/*
 * Keeps the webinar schedule and favorites lists, the paging and search state, and the two page
 * fragments. It signals adapter refreshes by changing counters in two MutableLiveData objects,
 * which observers get through getScheduleNotifyLiveData and getFavoritesNotifyLiveData. init must
 * run before the lists are touched, because they stay null until then; repeat calls do nothing.
 * onToggleFavorites reads the token from AccountManager at call time and sends the request. Its
 * main-thread callback then edits both lists and bumps the matching counters. Being a ViewModel,
 * this state outlives Activity or Fragment recreation on a configuration change.
 */
package ru.edu.velmetia.mtimobile.mvp.temp;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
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

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.WebinarsFavoritesFragment;
import ru.edu.velmetia.mtimobile.WebinarsScheduleFragment;
import ru.edu.velmetia.mtimobile.model.pojo.webinars.Webinar;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;

public class WebinarsViewModel extends ViewModel {

    /**
     * Guards init so the lists and fragments are created once per ViewModel instance.
     */
    private boolean inited = false;

    /* Data */
    private boolean requestSent = false;    // Отправлен ли запрос
    private int currentPage = 0;
    private int totalPages = 1;
    private int isArchive = 0;           // Является ли поиск по архиву или нет
    private String searchQuery = "";     // Сохраняем поисковой запрос

    // Webinars list
    private List<Webinar> webinarsScheduleList;
    /**
     * Both lists stay null until init, so init must be called before onToggleFavorites or any list
     * access.
     */
    private List<Webinar> webinarsFavoritesList;

    // Фрагменты (Связываем с вью)
    private HashMap<Integer, Fragment> fragments = new HashMap<>();

    // LiveData для нотификации адаптеров
    private MutableLiveData<Integer> scheduleNotifyLiveData = new MutableLiveData<>();
    /**
     * The values are only counters. Each setValue dispatches to active observers, so only the fact
     * of a change matters.
     */
    private MutableLiveData<Integer> favoritesNotifyLiveData = new MutableLiveData<>();

    /* Init: 0 - schedule page, 1 - favorites page */
    public void init() {
        if (!inited) {
            inited = true;
            webinarsScheduleList = new ArrayList<>();
            webinarsFavoritesList = new ArrayList<>();
            fragments.put(0, new WebinarsScheduleFragment());
            fragments.put(1, new WebinarsFavoritesFragment());
        }
    }


    /* Module methods */
    // Schedule adapter notify
    public void notifyScheduleAdapter(){
        // The first call sets 0 and later calls add 1, giving null, 0, 1, 2 and so on. setValue
        // must run on the main thread, which holds for the Retrofit callbacks here. Past
        // Integer.MAX_VALUE the counter wraps to a negative number but still changes.
        if (scheduleNotifyLiveData.getValue() == null) {
            scheduleNotifyLiveData.setValue(0);
        } else {
            int count = scheduleNotifyLiveData.getValue();
            scheduleNotifyLiveData.setValue(++count);
        }
    }

    // Favorites adapter notify
    public void notifyFavoritesAdapter() {
        // Uses the same counter scheme as the schedule counter but is kept separately, so each
        // page can be refreshed on its own.
        if (favoritesNotifyLiveData.getValue() == null) {
            favoritesNotifyLiveData.setValue(0);
        } else {
            int count = favoritesNotifyLiveData.getValue();
            favoritesNotifyLiveData.setValue(++count);
        }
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
    /**
     * Replaces the list reference. A pending toggle callback looks the webinar up by id in
     * whichever list is current when the response arrives.
     */
    public void setWebinarsScheduleList(List<Webinar> webinarsList) {
        this.webinarsScheduleList = webinarsList;
    }

    public List<Webinar> getWebinarsFavoritesList() {
        return webinarsFavoritesList;
    }
    public void setWebinarsFavoritesList(List<Webinar> webinarsFavoritesList) {
        this.webinarsFavoritesList = webinarsFavoritesList;
    }

    public int getTotalPages() {
        return totalPages;
    }
    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }


    /* Toggle favorites */
    public void onToggleFavorites(final Context context, final int id, final boolean isAdding) {
        // The token comes from the AccountManager singleton at the moment of the call, and the
        // third argument is 1 to add or 2 to remove.
        Call<String> webinarAddToFavoritesCall = ApiFactory.getLmsService(context)
                .webinarAddToFavorites(AccountManager.getInstance().getToken(), id, isAdding ? 1 : 2);

        // Callbacks arrive on the main thread, where Toast and LiveData.setValue have to run.
        webinarAddToFavoritesCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@android.support.annotation.NonNull Call<String> call,
                                   @android.support.annotation.NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        // A null body, unparsable JSON or a missing result key all throw and take
                        // the catch path, which shows a toast and resets the progress flag.
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        if (jsonObject.has("result")) {
                            // Обновляем статус избранного в списке webinarsList
                            final Webinar webinarForTransfer = updateFavoritesStatusInList(id, isAdding);
                            // When the webinar is not in the schedule, nothing is added and only
                            // the schedule counter moves.
                            if (isAdding) {
                                if (webinarForTransfer != null) {
                                    getWebinarsFavoritesList().add(webinarForTransfer);
                                    notifyFavoritesAdapter();
                                }
                                // Если удаляем - то удаляем из избранного
                            } else {
                                // Удаляем вебинар из списка
                                removeWebinarFromList(id);
                                // Notified even when no favorites entry had this id.
                                notifyFavoritesAdapter();
                            }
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
        // Clears the in-progress flag by id in both lists, then bumps both counters so both pages
        // redraw the item.
        cancelProgressInList(id);
        notifyScheduleAdapter();
        notifyFavoritesAdapter();
    }




    /* Private module methods */
    // Обновляем статус избранного в списке webinarsList
    private Webinar updateFavoritesStatusInList(int id, boolean isAdding) {
        // Updates only the first matching schedule entry. It returns a new Webinar built from that
        // entry with expanded set to false, or null when no id matches.
        for (int i=0; i < getWebinarsScheduleList().size(); i++) {
            if (getWebinarsScheduleList().get(i).getId() == id) {

                // Снимаем блокировку на добавление
                getWebinarsScheduleList().get(i).setProcessingFavorites(false);
                // Обновляем статус
                getWebinarsScheduleList().get(i).setInFavorites(isAdding ? 1 : 0);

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
                // The i-- re-checks the slot the next element shifts into, so all entries with the
                // id are removed. For example, [3,3,8] with id 3 becomes [8].
                getWebinarsFavoritesList().remove(i--);
            }
        }

    }

    // Сброс блокировки добавления в список
    private void cancelProgressInList(int id) {
        // В списке расписание
        for (int i=0; i<getWebinarsScheduleList().size(); i++) {
            // All matches in each list are reset, and an id that appears in neither list leaves
            // both unchanged.
            if (getWebinarsScheduleList().get(i).getId() == id) {
                // Снимаем блокировку на добавление
                getWebinarsScheduleList().get(i).setProcessingFavorites(false);
            }
        }
        // В списке избранного
        for (int i = 0; i< getWebinarsFavoritesList().size(); i++) {
            if (getWebinarsFavoritesList().get(i).getId() == id) {
                getWebinarsFavoritesList().get(i).setProcessingFavorites(false);
            }
        }
    }
    /* Getters */
    public MutableLiveData<Integer> getScheduleNotifyLiveData() {
        return scheduleNotifyLiveData;
    }
    public MutableLiveData<Integer> getFavoritesNotifyLiveData() {
        return favoritesNotifyLiveData;
    }
    /**
     * Returns the live map, not a copy, and keys 0 and 1 exist only after init.
     */
    public HashMap<Integer, Fragment> getFragments() {
        return fragments;
    }

    public boolean isRequestSent() {
        return requestSent;
    }
    /**
     * Only stored here; this class does not read or set it anywhere else.
     */
    public void setRequestSent(boolean requestSent) {
        this.requestSent = requestSent;
    }

}
