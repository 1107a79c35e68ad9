/*
 * Tests the app's sign-in, main menu, retry dialogs, rotation, process restore, dates, update
 * offers and sync under Robolectric, against a MockWebServer whose replies come from the bodies
 * map. setUp resets the app's singletons and starts the server before each test, and tearDown
 * stops it. A test first puts JSON bodies keyed by wsfunction or path, then opens a screen. It
 * then runs the main looper through TestSupport.waitFor until the background reply lands. Finally
 * it checks toasts, started intents, dialog fragments, request counts and stored preferences.
 */
package ru.edu.velmetia.mtimobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import ru.edu.velmetia.mtimobile.mvp.PresentersManager;
import ru.edu.velmetia.mtimobile.mvp.presenter.ForumsPresenter;
import ru.edu.velmetia.mtimobile.utils.OtherUtils;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.edu.velmetia.mtimobile.ShellJobsTest.MENU;
import static ru.edu.velmetia.mtimobile.ShellJobsTest.context;

/**
 * The rules, branches and error paths the shell's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
    /**
     * Read by the server's dispatcher on every request, so a put in the middle of a test changes
     * the next reply without a restart; a key with no body gets a 404.
     */
    final Map<String, String> bodies = new HashMap<>();
    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Also resets the app's singletons and points the mti.server property at this server, so
        // each test acts as a fresh process.
        server = TestSupport.serve(bodies);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Fills the sign-in form and presses the button; the click only starts the request, so callers
     * must wait for its effect on the main looper.
     */
    private AuthActivity signInForm(String login, String password) {
        PreferenceManager.getInstance().isFirstLaunch(context());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.auth_login)).setText(login);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.btn_auth_login).performClick();
        return auth;
    }

    /**
     * setup() runs create, start and resume, so the screen has already sent its first requests
     * when this returns.
     */
    private static MainActivity menu() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The menu list gets an adapter only once menu data is shown, whether from the server or from
     * a kept copy, so a non-null adapter means loaded.
     */
    private static boolean loaded(MainActivity main) {
        return ((ListView) main.findViewById(R.id.main_menu)).getAdapter() != null;
    }

    @Test
    public void wrongPasswordShowsServerErrorAndKeepsForm() throws Exception {
        // A failed-login reply: empty token, user_id 0, and an exception whose message the screen
        // must show word for word in a toast.
        bodies.put("auth", "{\"params\":{\"request_token\":\"\",\"request_token_active\":0,\"user_id\":0,\"page_title\":\"\"},"
                + "\"exception\":{\"errorcode\":\"invalidlogin\",\"message\":\"Неверный логин или пароль\"}}");
        final AuthActivity auth = signInForm("anna", "wrong");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Неверный логин или пароль", ShadowToast.getTextOfLatestToast());
        // Nothing may change on a refused login: the form stays open, no screen is started, the
        // title is kept and no user name is stored.
        assertFalse(auth.isFinishing());
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals(context().getString(R.string.activity_auth_title), auth.getSupportActionBar().getTitle());
        assertEquals("", AccountManager.getInstance().getUserName());
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() throws Exception {
        AuthActivity auth = signInForm("anna", "");
        // An empty password is caught on the device, so the toast appears at once and the server
        // sees zero requests.
        assertEquals(context().getString(R.string.toast_auth_empty_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void screenWithoutStoredUserSendsToSignIn() throws Exception {
        // No signIn here, so there is no stored user and MainActivity at once starts AuthActivity
        // with the re-login action.
        MainActivity main = menu();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("mti_mobile_re_login", intent.getAction());
    }

    @Test
    public void tokenIsLiveOnlyWithActiveFlagAndUserId() throws Exception {
        TestSupport.signIn("anna");
        // Both replies carry an exception, so the outcome rests on the token fields alone: an
        // active flag with user_id 0 still counts as a dead token.
        bodies.put("index", "{\"params\":{\"request_token_active\":1,\"user_id\":0},\"exception\":{\"errorcode\":\"x\"}}");
        final MainActivity dead = menu();
        // peek leaves the intent in place for the wait; the get below takes it.
        TestSupport.waitFor(() -> shadowOf(dead).peekNextStartedActivity() != null);
        assertEquals("mti_mobile_re_login", shadowOf(dead).getNextStartedActivity().getAction());

        bodies.put("index", "{\"params\":{\"request_token_active\":1,\"user_id\":7},\"exception\":{\"errorcode\":\"x\"}}");
        final MainActivity live = menu();
        // The progress dialog closes once the request has finished; with user_id 7 the token is
        // live, so no re-login screen is started.
        TestSupport.waitFor(() -> !live.getProgressDialog().isShowing());
        assertNull(shadowOf(live).getNextStartedActivity());
    }

    @Test
    public void keptCopyBelongsToItsAccountAndUrlWhateverTheToken() throws Exception {
        TestSupport.signIn("anna");
        // The first load succeeds and leaves a kept copy of the menu for this account and server
        // address.
        bodies.put("index", TestSupport.envelope(MENU));
        final MainActivity online = menu();
        TestSupport.waitFor(() -> loaded(online));
        // From here on every request fails, so the later screens can only load from the kept copy.
        server.shutdown();

        // A new token alone does not hide the copy: the same account id and URL still load it.
        AccountManager.getInstance().setToken(context(), "token7b");
        final MainActivity sameAccount = menu();
        TestSupport.waitFor(() -> loaded(sameAccount));

        // A different account id makes the copy not its own, so the screen offers the connection
        // dialog and shows no menu.
        AccountManager.getInstance().setId(context(), "8");
        final MainActivity otherAccount = menu();
        connectionDialog(otherAccount);
        assertFalse(loaded(otherAccount));
    }

    private static AlertDialog connectionDialog(final MainActivity main) throws Exception {
        // Both conditions are needed: the dialog fragment must exist and the progress dialog must
        // be gone, so the request has ended before buttons are pressed.
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog_connection_problem") != null
                && !main.getProgressDialog().isShowing());
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_connection_problem")).getDialog();
    }

    /** Presses a dialog button; AlertDialog calls its listener through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void retryDialogSendsAgainSkipsOrCloses() throws Exception {
        // No index body is set, so the menu request gets a 404 and the connection dialog appears.
        TestSupport.signIn("anna");
        final MainActivity main = menu();
        AlertDialog dialog = connectionDialog(main);
        assertEquals(context().getString(R.string.dialog_connection_problem_title), shadowOf(dialog).getTitle());

        // Retry while the server still fails offers the dialog again; Close keeps the screen.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        press(connectionDialog(main), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, server.getRequestCount());
        assertFalse(main.isFinishing());

        final MainActivity skipped = menu();
        // Skip, the negative button, closes the screen.
        press(connectionDialog(skipped), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(skipped.isFinishing());

        final MainActivity retried = menu();
        AlertDialog retry = connectionDialog(retried);
        // The body is set after the dialog appears but before Retry, so the retry is the first
        // request that succeeds.
        bodies.put("index", TestSupport.envelope(MENU));
        press(retry, DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> loaded(retried));
    }

    @Test
    public void rotationClosesARetryDialogAndKeepsARemovalConfirmationWorking() throws Exception {
        PreferenceManager.getInstance().isFirstLaunch(context());
        // No auth body is set, so the sign-in request fails and AuthActivity shows the skippable
        // connection dialog, which must not survive recreate.
        final ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.auth_login)).setText("anna");
        ((EditText) controller.get().findViewById(R.id.auth_password)).setText("secret");
        controller.get().findViewById(R.id.btn_auth_login).performClick();
        TestSupport.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("dialog_connection_problem_skip") != null);
        AuthActivity rotated = controller.recreate().get();
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("dialog_connection_problem_skip"));

        TestSupport.signIn("anna");
        bodies.put("lb_list", TestSupport.envelope("{\"learnbooks\":[],\"disciplinecats\":[]}"));
        // The folder must exist first, so that its later absence proves the confirmed removal
        // deleted it.
        new File(LearnbooksFixture.root()).mkdirs();
        final ActivityController<LearnbooksListActivity> books = Robolectric.buildActivity(LearnbooksListActivity.class).setup();
        TestSupport.waitFor(() -> ((ListView) books.get().findViewById(R.id.learnbooks_list)).getAdapter() != null);
        books.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_all_books));
        // The confirmation is taken from the recreated activity, so the button press shows that it
        // still works after the turn.
        DialogFragment confirm = (DialogFragment) books.recreate().get().getSupportFragmentManager().findFragmentByTag("dialog_remove_all_books_confirm");
        press((AlertDialog) confirm.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> !new File(LearnbooksFixture.root()).exists());
    }

    @Test
    public void screenRestoredInANewProcessGetsItsOwnPresenter() throws Exception {
        TestSupport.signIn("anna");
        // Clearing the static instance makes the first screen start with no presenters kept in
        // memory.
        ReflectionHelpers.setStaticField(PresentersManager.class, "instance", null);
        Bundle saved = new Bundle();
        Robolectric.buildActivity(ForumsActivity.class).setup().saveInstanceState(saved);
        // The process dies; the new one opens a forum first, then restores the forum list.
        ReflectionHelpers.setStaticField(PresentersManager.class, "instance", null);
        // A new pid, with the instance cleared again, makes the later screens look like a new
        // process.
        ShadowProcess.setPid(2);
        Intent intent = new Intent(context(), ForumActivity.class).putExtra("forum_id", 10);
        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
        ForumsActivity restored = Robolectric.buildActivity(ForumsActivity.class).setup(saved).get();
        assertTrue(restored.getPresenter() instanceof ForumsPresenter);
        // The restored list must get a ForumsPresenter, not the one just made for the forum, and
        // the forum's presenter must still point at its own view.
        assertSame(forum, forum.getPresenter().getView());
    }

    @Test
    public void dateOfAnEarlierYearIsNotYesterday() throws Exception {
        TestSupport.signIn("anna");
        RelativeDateBuilder.setupTimestampDiff(System.currentTimeMillis());
        Calendar time = Calendar.getInstance();
        // Yesterday's day of year, moved four years back: the day before today, but in an earlier
        // year, so the date must be written out in full and not as yesterday.
        time.set(Calendar.DAY_OF_YEAR, time.get(Calendar.DAY_OF_YEAR) - 1);
        time.add(Calendar.YEAR, -4);
        // Stored message times are in seconds, so the milliseconds are divided by 1000.
        long seconds = time.getTimeInMillis() / 1000;
        bodies.put("helpdesk_topic", TestSupport.envelope("{\"subject\":{\"id\":12,\"status\":1},\"messages\":[]}"));
        // The kept help-desk data is keyed by user id 7, then topic 12, so the topic opens with
        // this one message in the first row.
        context().getSharedPreferences("mtimobile_prefs", 0).edit().putString("help_desks",
                "{\"7\":{\"12\":{\"messages\":{\"m1\":{\"text\":\"Вопрос\",\"time\":" + seconds + "}}}}}").commit();
        Intent intent = new Intent(context(), HelpdeskSingleActivity.class).putExtra("id", "12");
        final ListView list = Robolectric.buildActivity(HelpdeskSingleActivity.class, intent).setup().get().findViewById(R.id.messages_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // The expected text is the full Russian date with the year, "d MMMM yyyy г. в HH:mm",
        // formatted from the same Calendar.
        assertEquals(new SimpleDateFormat("d MMMM yyyy г. в HH:mm", new Locale("ru")).format(time.getTime()),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_date)).getText().toString());
    }

    /** Lets the replies still on their way reach the screen. */
    private static void settle() throws Exception {
        // Twenty rounds of a 20 ms sleep and a looper run, about 400 ms, give replies still on the
        // way time to reach the screen before a check that something did not appear.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void updateIsOfferedOnlyAboveCurrentAndLastToldVersion() throws Exception {
        TestSupport.signIn("anna");
        bodies.put("index", TestSupport.envelope(MENU));
        // A reported number of 53 brings no update dialog.
        bodies.put("/api/getAppVersion.php", "{\"android\":{\"number\":53}}");
        final MainActivity current = menu();
        TestSupport.waitFor(() -> loaded(current));
        settle();
        assertNull(current.getSupportFragmentManager().findFragmentByTag("UpdateDialogFragment"));

        bodies.put("/api/getAppVersion.php", "{\"android\":{\"number\":54}}");
        // Clearing the static timestamp stops the hourly limit from skipping the next check.
        MtiApplication.lastAppUpdateCheckTimestamp = 0;
        final MainActivity newer = menu();
        TestSupport.waitFor(() -> newer.getSupportFragmentManager().findFragmentByTag("UpdateDialogFragment") != null);
        newer.getSupportFragmentManager().findFragmentByTag("UpdateDialogFragment").getView()
                .findViewById(R.id.btn_app_update_later).performClick();
        // Choosing later stores 54 as the last version the user was told about.
        assertEquals(54, PreferenceManager.getInstance().getLastNotifiedAppVersionCode(context()));

        MtiApplication.lastAppUpdateCheckTimestamp = 0;
        final MainActivity told = menu();
        TestSupport.waitFor(() -> loaded(told));
        settle();
        // Six requests means two per screen, the menu and the version check, so the third screen
        // did check; the dialog is kept back by the stored version, not by a skipped request.
        assertEquals(6, server.getRequestCount());
        assertNull(told.getSupportFragmentManager().findFragmentByTag("UpdateDialogFragment"));
    }

    @Test
    public void updateCheckRunsAtMostHourly() throws Exception {
        TestSupport.signIn("anna");
        bodies.put("index", TestSupport.envelope(MENU));
        bodies.put("/api/getAppVersion.php", "{\"android\":{\"number\":53}}");
        final MainActivity first = menu();
        TestSupport.waitFor(() -> loaded(first));
        int stamp = PreferenceManager.getInstance().getLastAppUpdateCheckTimestamp(context());
        // The check just made stored its time, in seconds, within the last minute.
        assertTrue(OtherUtils.getTimestampSec() - stamp < 60);
        int requests = server.getRequestCount();

        // 3500 seconds back is under an hour, so the second screen skips the version check and
        // sends only the menu request: one more request, not two.
        MtiApplication.lastAppUpdateCheckTimestamp = stamp - 3500;
        final MainActivity second = menu();
        TestSupport.waitFor(() -> loaded(second));
        settle();
        assertEquals(requests + 1, server.getRequestCount());
    }

    @Test
    public void syncKeepsEverythingUnsentUnlessStatusTrue() throws Throwable {
        TestSupport.signIn("anna");
        ShellJobsTest.queueReadingStateAndMessage();
        // Any reply without status true must leave both queued items unsent.
        bodies.put("sync", "{\"result\":{\"status\":false}}");
        ShellTestSupport.runSync();
        // The reading state stays unsynced and the stored help-desk messages are unchanged, byte
        // for byte.
        assertEquals(1, ShellJobsTest.unsyncedStates());
        assertEquals(ShellJobsTest.HELP_DESKS, context().getSharedPreferences("mtimobile_prefs", 0).getString("help_desks", null));
        ShellTestSupport.runSync();
        // The second run sends again, two requests in all, showing nothing was marked as sent
        // after the failed reply.
        assertEquals(2, server.getRequestCount());
    }
}
