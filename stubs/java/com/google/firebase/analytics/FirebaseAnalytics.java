/*
 * Stand-in for Firebase Analytics, which no package registry serves here: it takes events and
 * sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Event names go unchecked; the real SDK rejects invalid ones.
     */
    public void logEvent(String name, Bundle params) {
    }
}
