/*
 * Builds and posts system notifications through one process-wide instance that holds the
 * application context, the NotificationManager and a running id counter. getInstance creates the
 * instance on its first call. On Android O and later it also registers the low-importance
 * downloads channel then, because notifications on those versions only appear on a registered
 * channel. Each create method builds a big-text notification whose tap opens the given Intent as
 * an activity. It posts the notification under the current counter value, records it in the map
 * and returns that id before the counter advances, so successive calls get 0, 1, 2 and so on.
 */
package ru.edu.velmetia.mtimobile.other;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;

import ru.edu.velmetia.mtimobile.R;

@SuppressLint("UseSparseArrays")
public class NotificationUtils {
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static NotificationUtils instance;
    private Context context;
    private NotificationManager manager;

    /**
     * Next notification id. It also serves as the PendingIntent request code, so each notification
     * gets its own pending intent instead of cancelling another one's.
     */
    private int lastId = 0;
    /**
     * Every posted notification, keyed by its id. Entries are added here but never removed.
     */
    private HashMap<Integer, Notification> notifications;

    private NotificationUtils(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new HashMap<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }
    }

    /**
     * Channel ids for the builders below. On Android O and later, the id passed to
     * NotificationCompat.Builder must match one registered in createNotificationChannel.
     */
    public class Channels {
        public static final String DOWNLOADS = "downloads";
    }

    /**
     * Registers the downloads channel with low importance, so its notifications arrive without
     * sound. Creating a channel again with an existing id updates that channel rather than adding
     * a second one, so repeated calls are harmless.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_name_downloads);
            String description = context.getString(R.string.notification_channel_description_downloads);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(Channels.DOWNLOADS, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances. Only the first
     * caller's context is stored; later context arguments are ignored.
     */
    public static synchronized NotificationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtils(context);
        }
        return instance;
    }

    /**
     * Posts a notification whose visible title is always the fixed app name, with the
     * download-done system icon; the title argument only becomes the ticker text. On Android O and
     * later, channelId must already be registered. FLAG_CANCEL_CURRENT replaces any earlier
     * pending intent with the same request code, so the intent's current extras are the ones
     * delivered.
     */
    public int createInfoNotification(String title, String content, String channelId, Intent intent) {

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .setTicker(title)
                .setContentText(content)
                .setContentIntent(PendingIntent.getActivity(
                        context, lastId, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle("MTI Mobile")
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        manager.notify(lastId, notification);
        notifications.put(lastId, notification);

        // Returns the id used above, then advances the counter. For example, with lastId at 3 the
        // call returns 3 and leaves 4.
        return lastId++;
    }

    /**
     * Same id and pending-intent scheme as createInfoNotification, with the caller's title and the
     * launcher icon. It posts to the downloads channel, the one channel the app registers.
     */
    public int createPushNotification(String title, String ticker, String content, Intent intent) {

        Notification notification = new NotificationCompat.Builder(context, Channels.DOWNLOADS)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content))
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setContentText(content)
                .setContentIntent(PendingIntent.getActivity(
                        context, lastId, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        manager.notify(lastId, notification);
        notifications.put(lastId, notification);

        return lastId++;
    }

    /**
     * Same as the four-argument overload, but setNumber also attaches a count to the notification.
     */
    public int createPushNotification(String title, String ticker, String content, int number, Intent intent) {

        Notification notification = new NotificationCompat.Builder(context, Channels.DOWNLOADS)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content))
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setContentText(content)
                .setContentIntent(PendingIntent.getActivity(
                        context, lastId, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setNumber(number)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        manager.notify(lastId, notification);
        notifications.put(lastId, notification);

        return lastId++;
    }
}
