/*
 * Callback a search-results screen implements so its presenter can ask for a list adapter refresh.
 */
package ru.edu.velmetia.mtimobile.mvp.temp;

public interface WebinarsSearchResultsView {

    void notifyAdapter();
}
