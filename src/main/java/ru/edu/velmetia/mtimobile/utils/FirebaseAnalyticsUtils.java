/*
 * Sends three custom Firebase Analytics events (button clicks, content details and errors). Each
 * method builds a Bundle of string parameters and passes it to logEvent under a name from Events.
 * FirebaseAnalytics.getInstance is called on every log rather than held in a field. The content
 * event uses the same key strings as the ContentDetails constants, written as literals.
 */
package ru.edu.velmetia.mtimobile.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsUtils {

    public class Events {
        public static final String buttonClick = "button_click";
        public static final String contentDetails = "content_details";
        public static final String customError = "custom_error";
    }

    public class ContentDetails {
        public static final String contentId = "content_id";
        public static final String contentName = "content_name";
    }

    /**
     * buttonName is always sent, and "details" is added only when value is non-null.
     */
    public static void logButtonClick(Context context, @NonNull String buttonName, @Nullable String value) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString("button_name", buttonName);
        if (value != null) {
            params.putString("details", value);
        }
        mFirebaseAnalytics.logEvent(Events.buttonClick, params);
    }

    /**
     * Each parameter is left out when null, so with both null the event is logged with an empty
     * bundle.
     */
    public static void logEventContentDetails(Context context, String id, String name) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();

        if (id != null) {
            params.putString("content_id", id);
        }

        if (name != null) {
            params.putString("content_name", name);
        }

        mFirebaseAnalytics.logEvent(Events.contentDetails, params);
    }

    /**
     * message goes out under the key "message" in a custom_error event.
     */
    public static void logEventError(Context context, @NonNull String message) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();

        params.putString("message", message);

        mFirebaseAnalytics.logEvent(Events.customError, params);
    }
}
