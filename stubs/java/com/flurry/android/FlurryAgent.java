/*
 * Stand-in for the Flurry analytics SDK, which no package registry serves: it takes the calls the
 * app makes and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Logging and events go nowhere; no session is tracked.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void logEvent(String eventId) {
    }
}
