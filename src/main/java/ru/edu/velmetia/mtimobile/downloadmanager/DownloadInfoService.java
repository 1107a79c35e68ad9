/*
 * Started service that turns a learnbook id into a queued download. It reads the stored account
 * token, requests learnbookUserInfo through ApiFactory's LMS service asynchronously, and, when the
 * response has a result, adds a DownloadUnit with the download URL and a zip path to
 * DownloadManager, which starts the actual download. A toast reports each outcome, and every
 * branch ends with stopSelf.
 */
package ru.edu.velmetia.mtimobile.downloadmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.userinfo.LearnbookUserInfo;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;

public class DownloadInfoService extends Service {
    private static final String LEARNBOOK_ID = "learnbook_id";

    /**
     * The id travels as a string extra and is parsed back to an int when the download row is
     * created.
     */
    public static void prepareDownload(Context context, int learnbookId) {
        Intent intent = new Intent(context, DownloadInfoService.class);
        intent.putExtra(LEARNBOOK_ID, "" + learnbookId);

        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            SharedPreferences applicationPrefs = getSharedPreferences("mtimobile_prefs", Context.MODE_PRIVATE);
            // Without a stored token the preference default is sent in its place.
            final String userToken = applicationPrefs.getString("account_token", "YOUR_DEFAULT_ACCOUNT_TOKEN");
            final String learnbookId = intent.getStringExtra(LEARNBOOK_ID);

            // A missing or empty id shows an error toast and stops without a network call.
            if (learnbookId != null && !learnbookId.isEmpty()) {
                ApiFactory.getLmsService(getApplicationContext()).learnbookUserInfo(userToken, learnbookId).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.isSuccessful()) {
                            Gson gson = new Gson();
                            // The body is parsed as JSON; a null result is treated as no access.
                            LearnbookUserInfo learnbookUserInfo = gson.fromJson(response.body().toString(), LearnbookUserInfo.class);

                            if (learnbookUserInfo.getResult() != null) {
                                DownloadManager downloadManager = new DownloadManager(getApplicationContext());
                                DownloadUnit downloadUnit = new DownloadUnit();

                                downloadUnit.setDownloadId(Integer.parseInt(learnbookId));
                                downloadUnit.setDownloadUri(learnbookUserInfo.getResult().getDownloadUrl());
                                // For id 42 the file goes to the external files dir plus
                                // /mti-mobile/books/book_42.zip, the same naming DownloadManager
                                // uses when deleting book files.
                                downloadUnit.setDownloadDestination(getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books/book_" + learnbookId + ".zip");
                                downloadUnit.setDownloadTitle("");
                                downloadUnit.setDownloadModified(learnbookUserInfo.getResult().getModified());

                                downloadManager.addDownload(downloadUnit);

                                // Shown whether addDownload inserted a new row or found an
                                // existing one, since its return value is not read.
                                Toast.makeText(getApplicationContext(), R.string.learnbook_is_downloading, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.access_denied, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.dialog_wrong_server_response_title, Toast.LENGTH_LONG).show();
                        }

                        stopSelf();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), R.string.dialog_connection_problem_text, Toast.LENGTH_LONG).show();

                        stopSelf();
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), R.string.dialog_unexpected_error, Toast.LENGTH_LONG).show();

                stopSelf();
            }
        } else {
            stopSelf();
        }

        // The default result requests a sticky restart, which can deliver a null intent; that case
        // is stopped at once above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
