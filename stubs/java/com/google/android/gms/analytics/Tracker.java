/*
 * Stand-in for Google Analytics' tracker (play-services-analytics is not served): it accepts hits
 * and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /**
     * The screen name is not kept.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
