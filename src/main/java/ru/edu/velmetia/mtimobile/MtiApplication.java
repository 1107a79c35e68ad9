package ru.edu.velmetia.mtimobile;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: gives AccountManager its context, keeps the analytics tracker and the update
 * check's state for the whole process.
 */
public class MtiApplication extends Application {
    public static int lastAppUpdateCheckTimestamp;
    public static int lastNotifiedAppVersion;

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        AccountManager.init(this);
        lastAppUpdateCheckTimestamp = PreferenceManager.getInstance().getLastAppUpdateCheckTimestamp(this);
        lastNotifiedAppVersion = PreferenceManager.getInstance().getLastNotifiedAppVersionCode(this);
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("GA_TRACKING_ID_PLACEHOLDER");
        }
        return tracker;
    }

    // Called by BaseActivity from onResume and onPause; nothing reads a state, so they keep none.
    public static void applicationResume() {
    }

    public static void applicationPause() {
    }
}
