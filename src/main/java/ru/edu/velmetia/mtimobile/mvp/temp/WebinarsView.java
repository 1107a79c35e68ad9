/*
 * Callbacks through which the webinars presenter asks its view to refresh the schedule and
 * favorites adapters.
 */
package ru.edu.velmetia.mtimobile.mvp.temp;

public interface WebinarsView {
    // Webinars adapters notify
    void notifyScheduleAdapter();
    void notifyFavoritesAdapter();
}
