/*
 * Shared base for the app's screens: it sets up the toolbar, a navigation drawer with the
 * signed-in user's header, a loading dialog, preference helpers and a once-an-hour update check,
 * and it runs server calls through the inner AsyncTask MTIRequest. A subclass supplies its layout
 * through getCustomContentView, tunes behaviour with the setters, and starts MTIRequest with a
 * listener. MTIRequest fetches on a background thread. It stores good responses in a per-account
 * database cache or falls back to that cache, then in onPostExecute hands text to the listener,
 * shows a retry dialog or sends the user to re-login. Flags such as tokenActive, responseException
 * and isOfflineMode live on the activity and each request rewrites them.
 */
package ru.edu.velmetia.mtimobile;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.interfaces.MTIRequestListener;
import ru.edu.velmetia.mtimobile.other.BaseRequest;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.LoginPassPair;
import ru.edu.velmetia.mtimobile.other.MtiDialogs;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.other.PicassoRoundedTransformation;
import ru.edu.velmetia.mtimobile.utils.OtherUtils;
import ru.edu.velmetia.mtimobile.v2.activities.profilesettings.ProfileSettingsActivity;
import ru.edu.velmetia.mtimobile.v2.arch.DataHolder;
import ru.edu.velmetia.mtimobile.v2.arch.LmsRepository;
import ru.edu.velmetia.mtimobile.v2.database.DefaultDatabase;
import ru.edu.velmetia.mtimobile.v2.database.entities.ResponseCache;
import ru.edu.velmetia.mtimobile.v2.dialogs.UpdateDialogFragment;
import ru.edu.velmetia.mtimobile.v2.model.pojo.appversion.AppVersion;

/**
 * Базовая Activity для всех Activity приложения
 * Запросы к серверу выполняются через MTIRequest.execute(), ответ передается в doOnPostExecute()
 */
@Deprecated
public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Shows the connection-problem and wrong-response dialogs, each given a ready-made retry
     * MTIRequest.
     */
    private MtiDialogs mtiDialogs;
    private ProgressDialog progressDialog;
    private SharedPreferences sPref;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * When true, onResume sends the user to AuthActivity if no username is stored, and
     * onPostExecute treats server exceptions as auth-related (re-login when the token is
     * inactive).
     */
    private boolean authRequired = true;
    /**
     * When false, successful responses are never written to the response cache, so isOfflineMode
     * stays true for those requests.
     */
    private boolean offlineAccessRequired = true;
    /**
     * When false, connection failures pass the raw response (null after a network failure) to the
     * listener instead of opening a retry dialog, and malformed-JSON results open nothing.
     */
    private boolean showResponseErrorDialog = true;
    /**
     * Reset to true in onPreExecute and set false only after a fresh server response is stored in
     * the cache, so it reads true while a request runs, when data came from the cache and when
     * caching was skipped.
     */
    private boolean isOfflineMode = true;
    /**
     * Only "authentication" (orientation never locked) and "index" (different dialog tag) change
     * behaviour here; the default "" matches neither.
     */
    private String activityId = "";
    /**
     * Written on the background thread from the response's params block and read in onPostExecute;
     * it keeps its previous value when no response was parsed.
     */
    private boolean tokenActive = true;
    private boolean responseException = false;
    private boolean updateTitleFromRest = true;
    /**
     * Follows onResume/onPause; showProgressDialog refuses to show the dialog while this is false.
     */
    private boolean activityResumed;
    /**
     * Off by default; a subclass opts in through setCheckAppUpdateAvailable before onResume, the
     * only caller of checkAppUpdate.
     */
    private boolean canCheckAppUpdate = false;

    /* Общие задачи */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getCustomContentView returns 0 here, so subclasses override it with a layout that must
        // contain R.id.toolbar, which the next lines use without a null check.
        setContentView(getCustomContentView());

        Toolbar toolbar = findViewById(R.id.toolbar);
        // With the default null drawable the toolbar keeps its own overflow icon.
        if (getCustomContextMenuDrawable() != null) {
            toolbar.setOverflowIcon(getCustomContextMenuDrawable());
        }
        setSupportActionBar(toolbar);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the window draw the status bar background itself on API 21 and above.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        mtiDialogs = new MtiDialogs();
        progressDialog = new ProgressDialog(this);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getResources().getString(R.string.dialog_loading));
        // Cancelling the dialog finishes the whole activity: a back press while it is cancelable,
        // or the cancel() in onPause, both close the screen.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BaseActivity.this.finish();
            }
        });

        // Only briefly used: every load and save helper below replaces sPref with the shared
        // "mtimobile_prefs" file, and the first such call happens a few lines down when the drawer
        // exists.
        sPref = getPreferences(MODE_PRIVATE);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Layouts without nav_view get no drawer; the header, avatar and badge code all check for
        // null the same way.
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);

            // drawer_layout is assumed to exist whenever nav_view does.
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.setDrawerListener(drawerToggle);
            // Draws the toggle icon to match the drawer's current open or closed state.
            drawerToggle.syncState();

            String Username = loadPreferenceString("account_username", "");
            String Firstname = loadPreferenceString("account_firstname", "");
            String Lastname = loadPreferenceString("account_lastname", "");
            // Trimming makes missing names empty: "" + " " + "" becomes "", so the unknown_user_1
            // text is shown, and a first name alone loses the trailing space.
            String FirstnameLastname = (Firstname + " " + Lastname).trim();

            if (Username.isEmpty()) {
                Username = getString(R.string.unknown_user_2);
            }

            if (FirstnameLastname.isEmpty()) {
                FirstnameLastname = getString(R.string.unknown_user_1);
            }

            TextView headerUsername = (TextView) navigationView.getHeaderView(0).findViewById(R.id.username);
            TextView headerFirstnameLastname = (TextView) navigationView.getHeaderView(0).findViewById(R.id.firstname_lastname);
            LinearLayout layoutProfile = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.profile_info);
            headerUsername.setText(Username);
            headerFirstnameLastname.setText(FirstnameLastname);

            layoutProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the profile block opens ProfileSettingsActivity; the drawer is closed
                    // first so it is shut on return.
                    if (v.getId() == R.id.profile_info) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        Intent intent = new Intent(BaseActivity.this, ProfileSettingsActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void setProgressDialogCancelable(boolean cancelable) {
        // Passing false also stops a back press from cancelling the dialog, so that press no
        // longer finishes the activity.
        this.progressDialog.setCancelable(cancelable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before anything else here so that progress dialogs requested from this point on can
        // appear.
        activityResumed = true;
        if (navigationView != null) {
            String avatarUrl = AccountManager.getInstance().getImageUri();
            // An empty URL becomes null because Picasso rejects an empty path but shows the
            // placeholder for a null one.
            if (avatarUrl != null && avatarUrl.isEmpty()) {
                avatarUrl = null;
            }
            ImageView headerUserPhoto = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.user_photo);
            Picasso
                    .with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_account_circle_white_256dp)
                    .transform(new PicassoRoundedTransformation(PicassoRoundedTransformation.STROKE_WIDTH))
                    .into(headerUserPhoto);
        }

        String username = loadPreferenceString("account_username", null);
        // Null and empty usernames both count as signed out.
        if ((username == null || username.isEmpty()) && authRequired) {
            //Если авторизация обязательна и пользователь не авторизован
            Intent intent = new Intent(this, AuthActivity.class);
            intent.setAction("mti_mobile_re_login");
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so back from
            // the login screen cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(intent, MtiVars.SAFR_AUTH_ACTIVITY);
        }

        // Paired with applicationPause in onPause.
        MtiApplication.applicationResume();

        Intent intentSrv = new Intent(BaseActivity.this, SyncService.class);
        intentSrv.setAction("start_mti_app_sync");
        // The sync job is enqueued on every resume, not only the first.
        SyncService.enqueueWork(getApplicationContext(), intentSrv);

        // Runs last, after any auth redirect has been started.
        checkAppUpdate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Flurry session is opened on each start and closed in onStop; Flurry's own logging is
        // switched off.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
        FlurryAgent.setLogEnabled(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that progress dialog requests made while paused do nothing.
        activityResumed = false;
        MtiApplication.applicationPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            // cancel(), unlike dismiss(), fires the OnCancelListener from onCreate, so leaving the
            // screen during a load finishes it.
            progressDialog.cancel();
        }
    }


    /* Настройка Navigation Drawer */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Stays null for unknown items and for forums, which start their own screen.
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.nav_main:
                intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity by finishing the activities above
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.nav_news:
                intent = new Intent(this, NewsListActivity.class);
                break;
            case R.id.nav_contacts:
                intent = new Intent(this, ContactsActivity.class);
                break;
            case R.id.nav_learnbooks:
                intent = new Intent(this, LearnbooksListActivity.class);
                break;
            case R.id.nav_webinars:
                intent = new Intent(this, ActivityWebinarsTabbed.class);
                break;
            case R.id.nav_support_send:
                // The same literal serves as default and comparison value: a match means no token
                // is stored, so the helpdesk opens in guest mode.
                String wsToken = loadPreferenceString("account_token", "GUEST_WS_TOKEN_PLACEHOLDER");
                intent = new Intent(this, HelpdeskSendActivity.class);
                if (wsToken.equals("GUEST_WS_TOKEN_PLACEHOLDER")) {
                    intent.setAction(HelpdeskSendActivity.ACTION_SEND_GUEST);
                } else {
                    intent.setAction(HelpdeskSendActivity.ACTION_SEND_LOGGED_NEW);
                }
                break;
            case R.id.nav_support_inbox:
                intent = new Intent(this, HelpdeskListActivity.class);
                break;
            case R.id.nav_forums:
                // Starts the forums screen itself and falls through to default with intent still
                // null, so nothing else is launched.
                ForumsActivity.start(this);
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }

        // This handler is only registered when nav_view exists, and drawer_layout is assumed
        // alongside it; the drawer closes whichever item was picked.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /* Ряд общих методов */
    public void showProgressDialog() {
        // Does nothing when the dialog is already up or the activity is not resumed, e.g. a
        // request started from onCreate shows no dialog.
        if (!progressDialog.isShowing() && activityResumed) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        // The null check covers calls made before onCreate has built the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isOfflineMode() {
        return isOfflineMode;
    }

    public void setActivityId(String activity_id) {
        this.activityId = activity_id;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    public void setOfflineAccessRequired(boolean offlineAccessRequired) {
        this.offlineAccessRequired = offlineAccessRequired;
    }

    public void setUpdateTitleFromRest(boolean updateTitleFromRest) {
        this.updateTitleFromRest = updateTitleFromRest;
    }

    public void setShowResponseErrorDialog(boolean showResponseErrorDialog) {
        this.showResponseErrorDialog = showResponseErrorDialog;
    }

    public void updateDrawerList(int unreadIssues) {
        if (navigationView != null) {
            // The badge sits in the action view of nav_support_inbox, which must contain
            // R.id.badge; e.g. 3 shows "3", while 0 or a negative count hides it.
            final TextView helpdesk_badge = (TextView) navigationView.getMenu().findItem(R.id.nav_support_inbox).getActionView().findViewById(R.id.badge);
            if (unreadIssues > 0) {
                helpdesk_badge.setText("" + unreadIssues);
                helpdesk_badge.setVisibility(View.VISIBLE);
            } else {
                helpdesk_badge.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every screen gets action_bar_base unless a subclass overrides this.
        getMenuInflater().inflate(R.menu.action_bar_base, menu);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void refreshActivity() {
        // Relaunches with the same intent; NO_ANIMATION plus overridePendingTransition(0, 0)
        // around finish() suppresses both the exit and the entry animations.
        final Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }


    /* Управление ориентацией */
    public void lockScreenOrientation() {
        // У activity с id authentication ориентация не фиксируется
        if (!activityId.equals("authentication")) {
            // Only portrait maps to a portrait lock; landscape and undefined both map to
            // landscape.
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    public void unlockScreenOrientation() {
        if (!activityId.equals("authentication")) {
            // Hands orientation back to the sensor and user settings.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


    /* Сервис SharedPreferences */
    public void savePreference(String key, String value) {
        // Each helper re-points sPref at "mtimobile_prefs", so all of them share one file;
        // commit() writes synchronously on the calling thread and its result is ignored.
        sPref = getSharedPreferences("mtimobile_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, value);
        ed.commit();
    }

    public void savePreference(String key, int value) {
        sPref = getSharedPreferences("mtimobile_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(key, value);
        ed.commit();
    }

    public void savePreference(String key, boolean value) {
        sPref = getSharedPreferences("mtimobile_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    public String loadPreferenceString(String key, String defaultValue) {
        sPref = getSharedPreferences("mtimobile_prefs", MODE_PRIVATE);
        // SharedPreferences throws ClassCastException if the key holds a non-string value.
        return sPref.getString(key, defaultValue);
    }

    public int loadPreferenceInt(String key, int defaultValue) {
        sPref = getSharedPreferences("mtimobile_prefs", MODE_PRIVATE);
        return sPref.getInt(key, defaultValue);
    }

    public boolean loadPreferenceBoolean(String key, boolean defaultValue) {
        sPref = getSharedPreferences("mtimobile_prefs", MODE_PRIVATE);
        return sPref.getBoolean(key, defaultValue);
    }

    protected void setCheckAppUpdateAvailable(boolean enable) {
        this.canCheckAppUpdate = enable;
    }

    /**
     * Информация о доступном новом обновлении
     */
    private void checkAppUpdate() {
        // Both sides are in seconds (HOUR_IN_MILLIS / 1000 = 3600): with the last check at 1000, a
        // call at 4500 is skipped (4600 is not below it), while one at 4601 runs. The stamp is
        // updated before the request, so even a failed check waits an hour.
        if (canCheckAppUpdate && MtiApplication.lastAppUpdateCheckTimestamp + DateUtils.HOUR_IN_MILLIS / 1000 < OtherUtils.getTimestampSec()) {
            MtiApplication.lastAppUpdateCheckTimestamp = OtherUtils.getTimestampSec();
            // Also persisted through PreferenceManager so the stamp outlives the process.
            PreferenceManager.getInstance().setLastAppUpdateCheckTimestamp(this, MtiApplication.lastAppUpdateCheckTimestamp);
            LmsRepository.getInstance(AccountManager.getClientInfo())
                    .getAppVersion()
                    .observe(this, new Observer<DataHolder<AppVersion>>() {
                        @Override
                        public void onChanged(@Nullable DataHolder<AppVersion> appVersionHolder) {
                            if (appVersionHolder == null) return;
                            // 53 - код текущей версии приложения
                            if (appVersionHolder.status == DataHolder.Status.SUCCESS && appVersionHolder.data != null && 53 < appVersionHolder.data.getAndroid().getNumber() && MtiApplication.lastNotifiedAppVersion < appVersionHolder.data.getAndroid().getNumber()) {
                                UpdateDialogFragment.newInstance(appVersionHolder.data.getAndroid().getNumber())
                                        .show(getSupportFragmentManager(), "UpdateDialogFragment");
                            }
                        }
                    });
        }
    }


    /* AsyncTask запрос для связи с сервером */
    public class MTIRequest extends AsyncTask<String, Boolean, Boolean> {
        /**
         * Receives doOnPreExecute before the request and doOnPostExecute with the final text.
         */
        protected MTIRequestListener mtiRequestListener;
        /**
         * When set, the request becomes a form-encoded POST carrying wsusername and wspassword,
         * taking precedence over customRequest.
         */
        private LoginPassPair authCreadentials = null;
        private JSONObject mainJson;
        /**
         * apiResponse ends up holding the server text, the cached text, or null;
         * apiRequestUrlWithoutToken is the cache key.
         */
        private String apiResponse, apiRequestUrl, apiRequestUrlWithoutToken;
        /**
         * responseInDB marks that apiResponse came from the cache; wrongJsonFormat marks that the
         * server text did not parse as JSON.
         */
        private boolean responseInDB, wrongJsonFormat;
        private boolean progressDialogNeedToShow = true;
        private boolean isTest = false;
        private BaseRequest customRequest = null;

        // Обработка кнопок диалога проблем соединения
        DialogInterface.OnClickListener cpDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        Functions.mtiLog(this.getClass().getName(), "Connection Problem AlertDialog middle button pressed");
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The negative button closes the whole activity.
                        finish();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The retry uses only the listener and the same URL, so it shows the
                        // progress dialog and carries neither credentials nor a custom request.
                        new MTIRequest(mtiRequestListener).execute(apiRequestUrl);
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * progressDialogNeedToShow defaults to true and isTest to false; here isTest is only
         * copied into retry requests.
         */
        MTIRequest(MTIRequestListener mtiRequestListener) {
            this.mtiRequestListener = mtiRequestListener;
        }

        MTIRequest(MTIRequestListener mtiRequestListener, boolean progressDialogNeedToShow) {
            this.mtiRequestListener = mtiRequestListener;
            this.progressDialogNeedToShow = progressDialogNeedToShow;
        }

        MTIRequest(MTIRequestListener mtiRequestListener, boolean progressDialogNeedToShow, boolean isTest) {
            this.mtiRequestListener = mtiRequestListener;
            this.progressDialogNeedToShow = progressDialogNeedToShow;
            this.isTest = isTest;
        }

        public void setAuthCredentials(LoginPassPair authCreadentials) {
            this.authCreadentials = authCreadentials;
        }

        public void setCustomRequest(BaseRequest baseRequest) {
            this.customRequest = baseRequest;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            wrongJsonFormat = false;
            responseInDB = false;
            // Per-request flags are reset here; tokenActive and responseException are left as the
            // previous request set them.
            isOfflineMode = true;

            mtiRequestListener.doOnPreExecute();
            // Orientation stays fixed until onPostExecute unlocks it, so a rotation cannot
            // recreate the activity mid-request.
            lockScreenOrientation();
            // Removes connection dialogs left by an earlier failed request, e.g. when a retry
            // starts from one of them.
            if (getSupportFragmentManager().findFragmentByTag("dialog_connection_problem") != null) {
                ((DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog_connection_problem")).dismiss();
            }
            if (getSupportFragmentManager().findFragmentByTag("dialog_connection_problem_skip") != null) {
                ((DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog_connection_problem_skip")).dismiss();
            }
            if (progressDialogNeedToShow) {
                showProgressDialog();
            }
        }

        @Override
        protected Boolean doInBackground(String... f_url) {
            // Only the first URL argument is used.
            this.apiRequestUrl = f_url[0];
            // wstoken and wspassword are stripped before the URL is logged or sent to analytics.
            Functions.mtiLog(this.getClass().getName(), Functions.removeParameterFromUri(Functions.removeParameterFromUri(this.apiRequestUrl, "wstoken"), "wspassword"));

            // Google Analytics
            Tracker t = ((MtiApplication) getApplication()).getTracker();
            t.setScreenName(BaseActivity.this.getClass().getSimpleName());
            t.send(new HitBuilders.ScreenViewBuilder().set("&dl", Functions.removeParameterFromUri(Functions.removeParameterFromUri(this.apiRequestUrl, "wstoken"), "wspassword")).build());
            // Flurry Analytics
            FlurryAgent.logEvent(BaseActivity.this.getClass().getSimpleName() + ": " + Functions.removeParameterFromUri(Functions.removeParameterFromUri(this.apiRequestUrl, "wstoken"), "wspassword"));


            // Only wstoken is dropped for the cache key, so the same call matches the same entry
            // after the token changes.
            apiRequestUrlWithoutToken = Functions.removeParameterFromUri(this.apiRequestUrl, "wstoken");

            BaseRequest baseRequest;

            if (authCreadentials != null) {
                baseRequest = new BaseRequest(getApplicationContext(), BaseRequest.POST);
                String login = authCreadentials.getLogin();
                String pass = authCreadentials.getPass();
                baseRequest.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                baseRequest.addBodyParameter("wsusername", login);
                baseRequest.addBodyParameter("wspassword", pass);
            } else {
                if (customRequest != null) {
                    baseRequest = customRequest;
                } else {
                    baseRequest = new BaseRequest(getApplicationContext());
                }
            }

            apiResponse = baseRequest.start(f_url[0]);

            if (apiResponse != null) {
                try {
                    mainJson = new JSONObject(apiResponse);
                    int active = 0, user_id = 0;

                    if (mainJson.has("params")) {
                        // optInt yields 0 for missing keys, so a response without these fields
                        // counts as an inactive token.
                        active = mainJson.getJSONObject("params").optInt("request_token_active");
                        user_id = mainJson.getJSONObject("params").optInt("user_id");
                    }

                    // Both must be non-zero: {request_token_active: 1, user_id: 42} gives true,
                    // while user_id 0 or a missing params block gives false.
                    if (active != 0 && user_id != 0) {
                        tokenActive = true;
                    } else {
                        tokenActive = false;
                    }

                    if (mainJson.has("exception")) {
                        responseException = true;
                    } else {
                        responseException = false;
                    }

                    // Only exception-free responses with a live token are cached, and only when
                    // the screen wants offline access.
                    if (!responseException && offlineAccessRequired && tokenActive) {
                        DefaultDatabase db = DefaultDatabase.getInstance(BaseActivity.this);
                        long account_id;
                        try {
                            // A non-numeric account id throws here, skipping the cache write and
                            // leaving isOfflineMode true.
                            account_id = Long.parseLong(AccountManager.getInstance().getId());
                            ResponseCache responseCache = db.mtiDao().queryResponseSync(account_id, apiRequestUrlWithoutToken);

                            // Upsert: an existing (account, URL) entry has its response replaced,
                            // otherwise a new entry is created.
                            if (responseCache == null) {
                                responseCache = new ResponseCache();
                                responseCache.setAccountId(Integer.parseInt(AccountManager.getInstance().getId()));
                                responseCache.setRequest(apiRequestUrlWithoutToken);
                                responseCache.setResponse(apiResponse);
                            } else {
                                responseCache.setResponse(apiResponse);
                            }

                            db.mtiDao().insertResponseCache(responseCache);
                            isOfflineMode = false;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed server text: fall back to the cached copy for this account and
                    // URL, if any.
                    wrongJsonFormat = true;
                    e.printStackTrace();
                    DefaultDatabase db = DefaultDatabase.getInstance(BaseActivity.this);
                    long account_id;
                    try {
                        account_id = Long.parseLong(AccountManager.getInstance().getId());
                        ResponseCache responseCache = db.mtiDao().queryResponseSync(account_id, apiRequestUrlWithoutToken);
                        if (responseCache != null) {
                            apiResponse = responseCache.getResponse();
                            responseInDB = true;
                        }
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        // With a cache hit this parses the cached text; without one, the original
                        // bad text fails again and false is returned, which leads to the
                        // connection-problem path.
                        mainJson = new JSONObject(apiResponse);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        return false;
                    }
                }
                return true;
            } else {
                //Если произошла ошибка, то читаем данные из БД
                DefaultDatabase db = DefaultDatabase.getInstance(BaseActivity.this);
                // A null response always returns false; responseInDB tells onPostExecute whether
                // cached text was found.
                long account_id;
                try {
                    account_id = Long.parseLong(AccountManager.getInstance().getId());
                } catch (NumberFormatException e) {
                    return false;
                }
                ResponseCache responseCache = db.mtiDao().queryResponseSync(account_id, apiRequestUrlWithoutToken);
                if (responseCache != null) {
                    apiResponse = responseCache.getResponse();
                    try {
                        mainJson = new JSONObject(apiResponse);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    responseInDB = true;
                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The orientation is unlocked and the dialog hidden before any outcome is handled, so
            // they apply whichever branch runs.
            unlockScreenOrientation();
            if (progressDialogNeedToShow) {
                hideProgressDialog();
            }

            // Outcomes are checked in order: no data at all, a server exception with a live token,
            // malformed JSON without a cache hit, and finally token expiry or normal success.
            if (!result && !responseInDB) { // CONNECTION PROBLEMS
                if (showResponseErrorDialog) {
                    // The retry copies the listener, both flags, the credentials and any custom
                    // request, so it repeats this exact call.
                    MTIRequest newRequest = new MTIRequest(mtiRequestListener, progressDialogNeedToShow, isTest);
                    if (authCreadentials != null) {
                        newRequest.setAuthCredentials(authCreadentials);
                    }
                    if (customRequest != null) {
                        newRequest.setCustomRequest(customRequest);
                    }
                    // The "index" screen uses its own dialog tag; onPreExecute dismisses either
                    // tag before the next request.
                    if (activityId.equals("index")) {
                        mtiDialogs.show(getSupportFragmentManager(), "dialog_connection_problem", apiRequestUrl, newRequest);
                    } else {
                        mtiDialogs.show(getSupportFragmentManager(), "dialog_connection_problem_skip", apiRequestUrl, newRequest);
                    }
                } else {
                    // After a network failure the listener receives null here.
                    mtiRequestListener.doOnPostExecute(apiResponse);
                }
            } else if (result && tokenActive && responseException && authRequired) { // SERVER EXCEPTION
                mtiRequestListener.doOnPostExecute(apiResponse);
            } else if (result && wrongJsonFormat && !responseInDB) {
                if (showResponseErrorDialog) {
                    MTIRequest newRequest = new MTIRequest(mtiRequestListener, progressDialogNeedToShow, isTest);
                    if (authCreadentials != null) {
                        newRequest.setAuthCredentials(authCreadentials);
                    }
                    if (customRequest != null) {
                        newRequest.setCustomRequest(customRequest);
                    }
                    mtiDialogs.show(getSupportFragmentManager(), "dialog_wrong_server_response", apiRequestUrl, newRequest);
                }
                // The listener is not called in this branch; only the dialog (if enabled) and the
                // log entry result.
                Functions.mtiLog(this.getClass().getName(), "SERVER JSON ERROR! Response: " + apiResponse);
            } else {
                // An exception with an inactive token on an auth-required screen is treated as
                // expiry and restarts login with the task cleared.
                if (responseException && authRequired && !tokenActive) { // TOKEN EXPIRED
                    Intent intent = new Intent(BaseActivity.this, AuthActivity.class);
                    intent.setAction("mti_mobile_re_login");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivityForResult(intent, MtiVars.SAFR_AUTH_ACTIVITY);
                } else { // NO EXCEPTIONS, ALL RIGHT
                    mtiRequestListener.doOnPostExecute(apiResponse);
                }
                // Title and helpdesk badge come from the params block whenever it exists, even
                // after a re-login redirect.
                if (mainJson.has("params")) {
                    if (updateTitleFromRest) {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(mainJson.optJSONObject("params").optString("page_title"));
                        }
                    }
                    try {
                        // Any missing link in this chain throws, and the catch resets the badge to
                        // 0.
                        int unread = mainJson.optJSONObject("params").optJSONObject("user_info").optJSONArray("unread_helpdesk_subjects").length();
                        updateDrawerList(unread);
                    } catch (Exception e) {
                        updateDrawerList(0);
                    }
                }

            }
        }
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    public void setActivityResumed(boolean activityResumed) {
        this.activityResumed = activityResumed;
    }

    /**
     * The default 0 is not a valid layout, so every subclass overrides this.
     */
    public int getCustomContentView() {
        return 0;
    }

    /**
     * Returning null keeps the toolbar's standard overflow icon.
     */
    public Drawable getCustomContextMenuDrawable() {
        return null;
    }
}
