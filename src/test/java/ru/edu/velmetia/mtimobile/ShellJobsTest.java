/*
 * Runs the app's outer screens one job per test under Robolectric: the launch route through the
 * introduction and sign-in, re-login on a rejected token, the main menu and drawer, the in-app
 * browser, the profile picture upload, the update prompt, background sync and the kept copy of the
 * menu. A fresh MockWebServer starts before each test from the bodies map, keyed by request name
 * or path, and each test fills that map before it builds the activity that sends the request.
 * Asynchronous results are awaited with TestSupport.waitFor, and database work runs through
 * TestSupport.offMainThread. Preferences, AccountManager and the database keep their state between
 * steps inside a test, which the first-launch and offline tests rely on.
 */
package ru.edu.velmetia.mtimobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ru.edu.velmetia.mtimobile.v2.database.DefaultDatabase;
import ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState;
import ru.edu.velmetia.mtimobile.v2.activities.profilesettings.ProfileSettingsActivity;
import ru.edu.velmetia.mtimobile.v2.dialogs.UpdateDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test per job of the app's shell: first launch, sign-in, re-login, main menu, drawer, web page,
 * profile, update prompt, sync and offline answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Three menu entries in weight order: a web page with a url, a news item with id 5, and a
     * radio entry that the main screen answers with a not-supported toast instead of a screen.
     */
    static final String MENU = "[{\"id\":\"1\",\"activity\":\"webview\",\"title\":\"Сайт\",\"image\":\"https://img/1.png\",\"weight\":1,"
            + "\"activity_params\":{\"url\":\"https://site.example/\"}},"
            + "{\"id\":\"2\",\"activity\":\"news_item\",\"title\":\"Новость\",\"image\":\"https://img/2.png\",\"weight\":2,"
            + "\"activity_params\":{\"id\":5}},"
            + "{\"id\":\"3\",\"activity\":\"radio\",\"title\":\"Радио\",\"image\":\"https://img/3.png\",\"weight\":3,"
            + "\"activity_params\":{}}]";
    /**
     * Account reply with id 7 and token7; the sign-in and profile tests compare AccountManager and
     * the views against these fields.
     */
    static final String ACCOUNT = "{\"id\":7,\"token\":\"token7\",\"firstname\":\"Анна\",\"lastname\":\"Петрова\",\"username\":\"anna\","
            + "\"image\":\"https://img/anna.png\",\"info_fields\":[{\"name\":\"Группа\",\"value\":\"ЭК-21\",\"weight\":1}],\"user_learnbooks\":[3]}";

    /**
     * Replies for the mock server, filled by each test before it builds the activity that sends
     * the request.
     */
    final Map<String, String> bodies = new HashMap<>();
    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so recorded requests and the request count start at zero,
        // which the sync test's count of 1 relies on.
        server = TestSupport.serve(bodies);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Application context, used for preferences, strings, the package manager and the database.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstLaunchShowsIntroductionOnceThenSignInOrMenu() throws Exception {
        // The launcher intent must resolve to AuthActivity.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(AuthActivity.class.getName(), launch.getComponent().getClassName());
        // On a first launch AuthActivity sends the user to the introduction.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, launch).setup().get();
        assertEquals(PresentationActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());

        PresentationActivity intro = Robolectric.buildActivity(PresentationActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.pager);
        // Six pages, with one pagination dot each.
        assertEquals(6, ((ViewGroup) intro.findViewById(R.id.pager_pagination)).getChildCount());
        intro.findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Back steps the pager back by one page.
        intro.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // Five more clicks from page 0 reach the last page, index 5, where finish replaces next.
        for (int i = 0; i < 5; i++) intro.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.finish).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.next).getVisibility());
        intro.findViewById(R.id.finish).performClick();
        assertTrue(intro.isFinishing());

        // The introduction has been seen, so a second start with nobody signed in stays on the
        // sign-in form.
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());

        TestSupport.signIn("anna");
        // Once signed in, AuthActivity goes straight to the main screen and finishes.
        AuthActivity signedIn = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signedIn.isFinishing());
    }

    @Test
    public void signInStoresAccountAndOpensMenu() throws Exception {
        bodies.put("auth", TestSupport.envelope(ACCOUNT));
        // Reading the first-launch flag once uses it up, as the previous test shows, so the
        // sign-in form is not replaced by the introduction.
        PreferenceManager.getInstance().isFirstLaunch(context());
        final AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.auth_login)).setText("anna");
        ((EditText) auth.findViewById(R.id.auth_password)).setText("secret");
        // Sign-in runs asynchronously; the activity finishing marks the end.
        auth.findViewById(R.id.btn_auth_login).performClick();
        TestSupport.waitFor(() -> auth.isFinishing());

        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        // The username is stored in the mtimobile_prefs file, and the token and id in
        // AccountManager.
        assertEquals("anna", context().getSharedPreferences("mtimobile_prefs", 0).getString("account_username", null));
        assertEquals("token7", AccountManager.getInstance().getToken());
        assertEquals("7", AccountManager.getInstance().getId());
        assertEquals("[3,4]", AccountManager.getInstance().getUnreadMessages());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The credentials go as a form-encoded POST body.
        assertTrue(request.getBody().readUtf8().contains("wsusername=anna&wspassword=secret"));
    }

    @Test
    public void reLoginOnExpiredTokenShowsTheForm() throws Exception {
        TestSupport.signIn("anna");
        // The index reply carries an invalidtoken exception instead of a menu, which makes the
        // main screen send the user back to sign in.
        bodies.put("index", "{\"params\":{\"request_token_active\":0,\"user_id\":0},\"exception\":{\"errorcode\":\"invalidtoken\",\"message\":\"Токен недействителен\"}}");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("mti_mobile_re_login", intent.getAction());

        // Uses up the first-launch flag, so only the re-login path decides what AuthActivity does.
        PreferenceManager.getInstance().isFirstLaunch(context());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        // With the re-login action, AuthActivity keeps the form open and starts nothing.
        assertFalse(auth.isFinishing());
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertNotNull(auth.findViewById(R.id.auth_login));
    }

    @Test
    public void mainMenuOpensEachItemsScreen() throws Exception {
        TestSupport.signIn("anna");
        bodies.put("index", TestSupport.envelope(MENU));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.main_menu);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // populateItems lays out the rows so that performItemClick can reach them.
        shadowOf(list).populateItems();
        assertEquals(3, list.getAdapter().getCount());

        // Row 0 opens the web page with its url, and row 1 opens the news screen with the id 5 as
        // a string. Row 2, the radio entry, opens nothing and shows the not-supported toast.
        shadowOf(list).performItemClick(0);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://site.example/", web.getStringExtra("url"));
        shadowOf(list).performItemClick(1);
        Intent news = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("5", news.getStringExtra("id"));
        shadowOf(list).performItemClick(2);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context().getString(R.string.toast_wrong_activity_notsupport), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerShowsUserOpensScreensAndCountsUnread() throws Exception {
        TestSupport.signIn("anna");
        bodies.put("index", TestSupport.envelope(MENU));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        // The header shows the stored username, and the first and last names joined by a space.
        assertEquals("anna", ((TextView) header.findViewById(R.id.username)).getText().toString());
        assertEquals("Анна Петрова", ((TextView) header.findViewById(R.id.firstname_lastname)).getText().toString());
        final TextView badge = nav.getMenu().findItem(R.id.nav_support_inbox).getActionView().findViewById(R.id.badge);
        // The unread count arrives later than the header, so the test waits for the badge to
        // become visible before reading it.
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        // The header opens profile settings; the drawer items open contacts and the help-desk form
        // with the new-message action.
        header.findViewById(R.id.profile_info).performClick();
        assertEquals(ProfileSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_contacts));
        assertEquals(ContactsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_support_send));
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpdeskSendActivity.ACTION_SEND_LOGGED_NEW, send.getAction());
    }

    @Test
    public void webPageLoadsTakesTitleAndNavigates() throws Exception {
        TestSupport.signIn("anna");
        Intent intent = new Intent(context(), WebviewActivity.class).putExtra("url", "https://site.example/");
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals("https://site.example/", shadowOf(web).getLastLoadedUrl());
        // The user follows a link to a second page.
        shadowOf(web).pushEntryToHistory("https://site.example/");
        // Two history entries make back possible and leave nothing ahead, so back is enabled and
        // forward is disabled.
        shadowOf(web).pushEntryToHistory("https://site.example/2");
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://site.example/2");
        // Finishing the page copies the WebView title into the action bar.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://site.example/2");
        assertEquals(web.getTitle(), activity.getSupportActionBar().getTitle());

        // Runs pending main-looper work, so the toolbar menu reflects the new history state before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_webview_back).isEnabled());
        assertFalse(menu.findItem(R.id.action_webview_forward).isEnabled());
        // Each toolbar action maps to one WebView call, and each call is counted exactly once
        // below.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_webview_back));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_webview_forward));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }

    @Test
    public void profileShowsUserAndUploadsPickedPicture() throws Exception {
        TestSupport.signIn("anna");
        bodies.put("userinfo", TestSupport.envelope(ACCOUNT));
        bodies.put("set_user_avatar", TestSupport.envelope("{\"image\":\"https://img/anna2.png\"}"));
        final ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        final TextView name = activity.findViewById(R.id.profile_username);
        // The profile fills in after the userinfo reply; the username text appearing marks it.
        TestSupport.waitFor(() -> "anna".equals(name.getText().toString()));
        assertEquals("Анна Петрова", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());

        activity.findViewById(R.id.btn_change_photo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first choice in the photo dialog starts a content picker for a result.
        shadowOf(dialog.getListView()).performItemClick(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Uri picture = Uri.parse("content://media/picture/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 by 4 PNG is served for the picked uri, so the activity can read it and upload
        // it.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The image from the set_user_avatar reply becomes the account image, and a toast confirms
        // the upload.
        TestSupport.waitFor(() -> "https://img/anna2.png".equals(AccountManager.getInstance().getImageUri()));
        assertEquals(context().getString(R.string.toast_avatar_uploaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updatePromptOpensStoreAndStoresVersion() throws Exception {
        TestSupport.signIn("anna");
        bodies.put("index", TestSupport.envelope(MENU));
        // The version endpoint is matched by its path; with number 54 the main screen shows the
        // update sheet.
        bodies.put("/api/getAppVersion.php", "{\"android\":{\"number\":54}}");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UpdateDialogFragment") != null);
        UpdateDialogFragment sheet = (UpdateDialogFragment) main.getSupportFragmentManager().findFragmentByTag("UpdateDialogFragment");
        // Update now opens the store page for the app's package and records 54 both in
        // MtiApplication and in preferences.
        sheet.getView().findViewById(R.id.btn_app_update_now).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ru.edu.velmetia.mtimobile", store.getDataString());
        assertEquals(54, MtiApplication.lastNotifiedAppVersion);
        assertEquals(54, PreferenceManager.getInstance().getLastNotifiedAppVersionCode(context()));
    }

    /**
     * Pending help-desk messages keyed by account 7, then ticket k1, then message m1.
     */
    static final String HELP_DESKS = "{\"7\":{\"k1\":{\"category_id\":1,\"name\":\"Вопрос\",\"edit_time\":1,"
            + "\"messages\":{\"m1\":{\"text\":\"Здравствуйте\",\"time\":1,\"url\":\"\"}}}}}";

    /**
     * Queues one unsynced reading state for account 7, book 3, chapter 31, and stores a pending
     * message under help_desks. commit writes synchronously, so the sync sees the message at once.
     */
    static void queueReadingStateAndMessage() throws Throwable {
        TestSupport.offMainThread(() -> {
            ReadingState state = new ReadingState();
            state.setAccountId(7);
            state.setBookId(3);
            state.setBookChapterId(31);
            state.setWasRead("1");
            DefaultDatabase.getInstance(context()).mtiDao().insertReadingState(state);
        });
        context().getSharedPreferences("mtimobile_prefs", 0).edit().putString("help_desks", HELP_DESKS).commit();
    }

    /**
     * Counts the reading states for account 7 that are still marked as not synced.
     */
    static int unsyncedStates() throws Throwable {
        // A one-element array carries the count out of the lambda, because captured locals must be
        // effectively final.
        final int[] count = new int[1];
        TestSupport.offMainThread(() -> count[0] = DefaultDatabase.getInstance(context()).mtiDao().queryNotSyncedReadingStateListSync(7).size());
        return count[0];
    }

    @Test
    public void syncSendsQueuedStateAndMessagesOnce() throws Throwable {
        TestSupport.signIn("anna");
        queueReadingStateAndMessage();
        // A reply with status true is treated as success.
        bodies.put("sync", "{\"result\":{\"status\":true}}");
        ShellTestSupport.runSync();

        // The body is form-encoded: plus signs become spaces before Uri.decode undoes the percent
        // escapes, which gives back the JSON as sent.
        String sent = Uri.decode(server.takeRequest().getBody().readUtf8().replace('+', ' '));
        // Chapter 31 appears under book_chapters, and ticket k1 under help_desks.
        assertTrue(sent, sent.startsWith("status={\"book_chapters\":{\"31\":{"));
        assertTrue(sent, sent.contains("\"help_desks\":{\"k1\""));
        // After success the state is marked synced, help_desks is emptied to {} and the message
        // moves to help_desks_helper.
        assertEquals(0, unsyncedStates());
        SharedPreferences prefs = context().getSharedPreferences("mtimobile_prefs", 0);
        assertEquals("{}", prefs.getString("help_desks", null));
        assertTrue(prefs.getString("help_desks_helper", "").contains("Здравствуйте"));

        // With nothing queued, a second sync sends no request, so the count stays at 1.
        ShellTestSupport.runSync();
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void offlineScreenShowsKeptCopy() throws Exception {
        TestSupport.signIn("anna");
        bodies.put("index", TestSupport.envelope(MENU));
        // The first start loads the menu from the server and keeps a copy.
        final MainActivity online = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> ((ListView) online.findViewById(R.id.main_menu)).getAdapter() != null);
        // With the server down, the second start falls back to that copy: three rows and offline
        // mode.
        server.shutdown();

        final MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = offline.findViewById(R.id.main_menu);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(offline.isOfflineMode());
    }
}
