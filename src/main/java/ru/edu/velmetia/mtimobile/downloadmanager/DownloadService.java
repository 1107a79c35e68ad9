/*
 * Runs queued file downloads one at a time on the service's worker thread and keeps each one's
 * progress in the "downloads" table. Each intent names a row by "_id". downloadFile reads that
 * row's URL, target path and byte counts, streams the response into a ".tmp" file beside the
 * target, and renames it when the stream ends. While streaming it writes progress back and
 * re-reads the row's status, so setting the row to paused or deleting it stops the transfer.
 * onHandleIntent then stores the final status, posts a notification on success and broadcasts
 * ACTION_REFRESH.
 */
package ru.edu.velmetia.mtimobile.downloadmanager;

import android.app.IntentService;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import ru.edu.velmetia.mtimobile.LearnbookActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.NotificationUtils;

public class DownloadService extends IntentService {


    /**
     * Sent after each progress write and after each handled intent, so receivers can reload the
     * list; the value is "DownloadService.refreshList".
     */
    public static final String ACTION_REFRESH = DownloadService.class.getSimpleName() + ".refreshList";
    /**
     * Minimum gap in milliseconds between progress writes; it is also how often the loop notices a
     * pause or a deleted row.
     */
    private static final int DB_UPDATE_TIME = 1000; //1 сек
    /**
     * Seconds to wait before retrying when an error happens while the device is offline.
     */
    private static final int CONNECTION_CHECK_TIME = 30; //30 сек
    /**
     * Time of the last progress write. It starts at 0, so the first chunk read always triggers a
     * write. It is an instance field, so its value carries over between intents handled by the
     * same service instance.
     */
    private long lastDBUpdateTime = 0;


    /**
     * The string names the IntentService worker thread.
     */
    public DownloadService() {
        super("DownloadServiceNew");
    }

    private void sendRefreshResult() {
        sendBroadcast(new Intent(ACTION_REFRESH));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created before the notification that refers to "downloads" is built.
        NotificationUtils.createNotificationChannel(getApplicationContext());
        Notification notification = new NotificationCompat.Builder(getApplicationContext(),"downloads")
                .setContentText(getString(R.string.files_loading))
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_launcher)
                .build();
        // Keeps the service in the foreground with notification id 1 while downloads run.
        startForeground(1, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started with intents.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing "_id" gives -1, which matches no row, so downloadFile reports the record as
        // missing.
        int id = intent.getIntExtra("_id", -1);
        String bookTitle = intent.getStringExtra("title");
        int result = downloadFile(id);
        SQLiteDatabase database = DownloadDataBase.getDB(getApplicationContext());
        // Only success and failure write a status here. Paused and missing-record results leave
        // the row as downloadFile left it.
        if (result == DownloadManager.STATUS_SUCCESS){
            ContentValues updatedValues = new ContentValues();
            updatedValues.put("status", DownloadManager.STATUS_SUCCESS);
            database.update("downloads", updatedValues, "_id = " + id, null);
            Functions.mtiLog(getClass().getName(), "LOADED");
            Intent learnbookActivityIntent = new Intent(getApplicationContext(), LearnbookActivity.class);
            // LearnbookActivity receives the id as a string, not an int.
            learnbookActivityIntent.putExtra("id", id + "");
            NotificationUtils mNotificationUtils = NotificationUtils.getInstance(getApplicationContext());
            // A non-empty title is quoted inside the message; otherwise the generic text is used.
            if(!bookTitle.isEmpty()){
                mNotificationUtils.createInfoNotification( getResources().getString(R.string.notification_download_complete),
                        getResources().getString(R.string.notification_learnbook) + " \"" + bookTitle + "\" "
                                + getResources().getString(R.string.notification_downloaded),
                        "downloads", learnbookActivityIntent);
            }
            else{
                mNotificationUtils.createInfoNotification( getResources().getString(R.string.notification_download_complete),
                        getResources().getString(R.string.notification_learnbook)  + " "
                                + getResources().getString(R.string.notification_downloaded),
                        "downloads", learnbookActivityIntent);
            }

        }
        else if(result == DownloadManager.STATUS_FAIL) {
            ContentValues updatedValues = new ContentValues();
            updatedValues.put("status", DownloadManager.STATUS_FAIL);
            database.update("downloads", updatedValues, "_id = " + id, null);
            Functions.mtiLog(getClass().getName(), "FAILED");
        }
        // Sent for every result, including paused and missing records.
        sendRefreshResult();
    }


    // Result codes: 2 loaded, 3 failed, 6 record missing; 4 is passed through from the status column
    private int downloadFile(int id) {
        SQLiteDatabase database = DownloadDataBase.getDB(getApplicationContext());
        Cursor cursor = database.query("downloads", null, "_id = " + id, null, null, null, null);
        // With no matching row, the cursor is closed and the missing-record code is returned.
        if (cursor.moveToFirst()) {
            // The byte counts are stored as text and parsed here, before the try block.
            long loadedBytes = Long.parseLong(cursor.getString(cursor.getColumnIndex("downloaded_bytes")));
            long totalBytes = Long.parseLong(cursor.getString(cursor.getColumnIndex("download_size")));
            String uri = cursor.getString(cursor.getColumnIndex("uri"));
            String destination = cursor.getString(cursor.getColumnIndex("destination"));
            ContentValues updatedValues = new ContentValues();
            // The row is marked pending before connecting. The progress loop treats pending,
            // loading and connection-problem as states in which to keep going.
            updatedValues.put("status", DownloadManager.STATUS_PENDING);
            int updatedRowsCount = database.update("downloads", updatedValues, "_id = " + id, null);
            Functions.mtiLog(getClass().getName(), "DB updated rows count = " + updatedRowsCount);
            cursor.close();
            SharedPreferences shPreferences = getApplicationContext().getSharedPreferences("mtimobile_prefs", Context.MODE_PRIVATE);
            String userToken = shPreferences.getString("account_token", "YOUR_DEFAULT_ACCOUNT_TOKEN");
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(uri).openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                // The account token from preferences is sent as the "wstoken" cookie on every
                // request, including the redirected one.
                connection.setRequestProperty("Cookie", "wstoken=" + userToken);
                File downloadedFile = new File(destination + ".tmp");
                // A leftover ".tmp" file means a resume. Its length replaces the stored count, and
                // a Range header asks for the rest; for example, 4096 bytes on disk gives
                // "bytes=4096-".
                if(downloadedFile.exists()){
                    loadedBytes = downloadedFile.length();
                    connection.setRequestProperty("Range", "bytes=" + downloadedFile.length() + "-");
                }
                // Sends the first request. Only 302, 301 and 303 are treated as redirects, and
                // only one hop is followed.
                int status = connection.getResponseCode();
                boolean redirect = false;
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    String newUrl = connection.getHeaderField("Location");
                    connection = (HttpsURLConnection) new URL(newUrl).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Cookie", "wstoken=" + userToken);
                    if(downloadedFile.exists()){
                        connection.setRequestProperty("Range", "bytes=" + (downloadedFile.length()) + "-");
                    }
                }
                // The parent directory is the path minus its last segment. For example,
                // "/sdcard/books/a.pdf" (19 chars) minus "a.pdf" (5) gives substring(0, 14) =
                // "/sdcard/books/".
                Uri fileUri = Uri.parse(destination);
                int uriFileLength = fileUri.getPath().length();
                int uriFileNameLength = fileUri.getLastPathSegment().length();
                String currentDir = fileUri.getPath().substring(0, uriFileLength - uriFileNameLength);
                File targetDir = new File(currentDir);
                if(!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                // When no redirect happened, getResponseCode has already sent the request, so this
                // connect does nothing further.
                connection.connect();
                InputStream input = connection.getInputStream();
                // Only a 206 answer resumes: its bytes are appended to the partial data. Any other
                // answer carries the whole file, which starts the .tmp file again.
                boolean partial = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                if (!partial) {
                    loadedBytes = 0;
                }
                // The append flag follows partial: a 206 answer extends the ".tmp" file, and any
                // other answer overwrites it.
                OutputStream output = new FileOutputStream(destination + ".tmp", partial);
                // The size is taken from Content-Length only when the row has none;
                // getContentLength gives -1 if the server sends no length.
                if (totalBytes == 0) {
                    totalBytes = connection.getContentLength();
                }
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    loadedBytes += count;
                    output.write(data, 0, count);
                    long currentTime = System.currentTimeMillis();
                    // Progress is written only when more than DB_UPDATE_TIME ms have passed. For
                    // example, after a write at 10000 ms, a chunk at 10800 is skipped and one at
                    // 11001 is written.
                    if (currentTime > (lastDBUpdateTime + DB_UPDATE_TIME)) {
                        SQLiteDatabase db = DownloadDataBase.getDB(getApplicationContext());
                        Cursor cur = db.query("downloads", null, "_id = " + id, null, null, null, null);
                        int statusIndex = cur.getColumnIndex("status");
                        // Pending, loading or connection-problem status lets the download
                        // continue, and the row is set to loading with the current counts.
                        if(cur.moveToFirst() && ((cur.getInt(statusIndex) == DownloadManager.STATUS_PENDING) || (DownloadManager.STATUS_LOADING == cur.getInt(statusIndex)) || (DownloadManager.STATUS_CONNECTION_PROBLEM == cur.getInt(statusIndex)))){
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("status", DownloadManager.STATUS_LOADING);
                            contentValues.put("download_size", totalBytes);
                            contentValues.put("downloaded_bytes", loadedBytes);
                            int updatedRows = db.update("downloads", contentValues, "_id = " + id, null);
                            Functions.mtiLog(getClass().getName(), "DB updated rows count = " + updatedRows);
                            cur.close();
                            // The timestamp moves only after a write; every other branch leaves
                            // the method.
                            lastDBUpdateTime = System.currentTimeMillis();
                            Functions.mtiLog(getClass().getName(), loadedBytes + "");
                            sendRefreshResult();
                        }
                        else if(cur.moveToFirst() && (DownloadManager.STATUS_PAUSED == cur.getInt(statusIndex))){
                            cur.close();
                            output.close();
                            input.close();
                            connection.disconnect();
                            return DownloadManager.STATUS_PAUSED;
                        }
                        else if(!cur.moveToFirst()){
                            cur.close();
                            return DownloadManager.STATUS_NOT_EXIST;
                        }
                        else{
                            cur.close();
                            return DownloadManager.STATUS_FAIL;
                        }
                    }
                }
                output.flush();
                output.close();
                input.close();
                connection.disconnect();
                // The ".tmp" name is dropped only after the whole stream has been written and
                // closed.
                File file = new File(destination + ".tmp");
                if(file.exists()){
                    file.renameTo(new File(destination));
                }
                return DownloadManager.STATUS_SUCCESS;
            } catch (SSLException e) {
                e.printStackTrace();
                // A reset or timeout message leads to an immediate new downloadFile call, which
                // resumes from the ".tmp" length. Other SSL errors are handled like the generic
                // exception below.
                if(!e.getMessage().contains("Connection reset by peer") && !e.getMessage().contains("Connection timed out")) {
                    waitSomeSec(1);
                    Cursor cur = DownloadDataBase.getDB(getApplicationContext()).
                            query("downloads", null, "_id = " + id, null, null, null, null);
                    int statusIndex = cur.getColumnIndex("status");
                    // While the device is online, the error counts as a failure unless the row is
                    // paused or gone. While it is offline, retryDownload waits and starts over,
                    // and this repeats as long as the device stays offline.
                    if(Functions.isOnline(getApplicationContext())) {
                        if ((cur.moveToFirst())
                                && (DownloadManager.STATUS_PAUSED != cur.getInt(statusIndex))) {
                            return DownloadManager.STATUS_FAIL;
                        }
                        else if ((cur.moveToFirst())
                                && (DownloadManager.STATUS_PAUSED == cur.getInt(statusIndex))) {
                            return DownloadManager.STATUS_PAUSED;
                        }
                        else
                        {
                            return DownloadManager.STATUS_NOT_EXIST;
                        }
                    }
                    else{
                        return retryDownload(id);
                    }
                }
                else{
                    connection.disconnect();
                    return downloadFile(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Waits one second, then decides the outcome from the row's current status and
                // whether the device is online.
                waitSomeSec(1);
                Cursor cur = DownloadDataBase.getDB(getApplicationContext()).
                        query("downloads", null, "_id = " + id, null, null, null, null);
                int statusIndex = cur.getColumnIndex("status");
                // Same decision as for SSL errors: failed, paused or missing while online, and a
                // delayed retry while offline.
                if(Functions.isOnline(getApplicationContext())) {
                    if ((cur.moveToFirst())
                            && (DownloadManager.STATUS_PAUSED != cur.getInt(statusIndex))) {
                        return DownloadManager.STATUS_FAIL;
                    }
                    else if ((cur.moveToFirst())
                            && (DownloadManager.STATUS_PAUSED == cur.getInt(statusIndex))) {
                        return DownloadManager.STATUS_PAUSED;
                    }
                    else
                    {
                        return DownloadManager.STATUS_NOT_EXIST;
                    }
                }
                else{
                    return retryDownload(id);
                }
            }
        }
        else {
            cursor.close();
            return DownloadManager.STATUS_NOT_EXIST;
        }
    }

    private int retryDownload(int id){
        // Waits CONNECTION_CHECK_TIME seconds, then reruns the whole download: it re-reads the
        // row, marks it pending and resumes from any ".tmp" data.
        waitSomeSec(CONNECTION_CHECK_TIME);
        return downloadFile(id);
    }

    private void waitSomeSec(int sec){
        try {
            // If the thread is interrupted, the stack trace is printed and the wait ends early
            // without retrying the sleep.
            TimeUnit.SECONDS.sleep(sec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
