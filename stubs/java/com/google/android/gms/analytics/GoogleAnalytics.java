/*
 * Stand-in for Google Analytics (play-services-analytics), which no package registry serves: it
 * makes trackers that send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracking ID is ignored; the real tracker reports under it.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
