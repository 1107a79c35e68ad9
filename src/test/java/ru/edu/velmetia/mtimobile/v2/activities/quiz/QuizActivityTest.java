/*
 * Drives QuizActivity under Robolectric against a MockWebServer that answers from the bodies map,
 * and checks how a quiz attempt loads, shows and keeps answers and is sent. setUp starts the
 * server, signs in, and puts a two-question attempt and its image into bodies. Each test may
 * replace or remove entries before it opens the activity. Helpers reach into the views: open waits
 * until the content is visible, page finds a question fragment by its number argument, and dialog
 * idles the main looper before it looks up a dialog fragment by tag.
 */
package ru.edu.velmetia.mtimobile.v2.activities.quiz;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ru.edu.velmetia.mtimobile.AuthActivity;
import ru.edu.velmetia.mtimobile.LearnbookActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.TestSupport;
import ru.edu.velmetia.mtimobile.customviews.SlidingTabLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    /**
     * Canned response bodies handed to TestSupport.serve. Tests change entries after the server
     * has started and expect later requests to follow the change, as the repeat test does.
     */
    private final Map<String, String> bodies = new HashMap<>();
    private MockWebServer server;
    /**
     * Absolute URL of the quiz image on the mock server. attempt() embeds it both in the question
     * HTML and in the images list.
     */
    private String imageUrl;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(bodies);
        TestSupport.signIn("anna");
        // The URL needs the running server for its host and port, and attempt() reads imageUrl, so
        // this has to run before the attempt body is built.
        imageUrl = server.url("/pluginfile.php/5/map.png").toString();
        bodies.put("/pluginfile.php/5/map.png", "PNG");
        bodies.put("attempt_start", TestSupport.envelope(attempt()));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Question 1 takes one answer, question 2 several; question 1 shows a resource and the image. */
    private String attempt() {
        // single is 1 for the one-answer question and 0 for the multi-answer one, and every answer
        // starts unselected. The exact text ,"selected":false}]}, occurs only after the first
        // question's last answer, because the second list ends in }]}], and one test relies on
        // that.
        return "{\"quizid\":5,\"attemptid\":51,\"quizname\":\"Итоговый тест\",\"questions\":["
                + "{\"text\":\"<body>{{city}}? <img src='" + imageUrl + "'></body>\",\"usageid\":9,\"slotid\":1,\"single\":1,\"steps\":0,"
                + "\"answers\":[{\"text\":\"Москва\",\"ordernum\":0,\"selected\":false},{\"text\":\"Тверь\",\"ordernum\":1,\"selected\":false}]},"
                + "{\"text\":\"Чётные?\",\"usageid\":9,\"slotid\":2,\"single\":0,\"steps\":0,"
                + "\"answers\":[{\"text\":\"2\",\"ordernum\":0,\"selected\":false},{\"text\":\"4\",\"ordernum\":1,\"selected\":false},"
                + "{\"text\":\"5\",\"ordernum\":2,\"selected\":false}]}],"
                + "\"images\":[\"" + imageUrl + "\"],\"resources\":[{\"placeholder\":\"{{city}}\",\"source\":\"Столица\"}]}";
    }

    /** The intent QuizActivity.start makes for quiz 5. */
    private static Intent quiz() {
        // Quiz id 5 matches quizid in the attempt body, and the start request must send it as its
        // quizid parameter.
        return new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra("arg_quiz_id", 5);
    }

    private static QuizActivity start() {
        // Returns without waiting for the load. Tests that expect the load to fail use it, because
        // the content layout never becomes visible for them.
        return Robolectric.buildActivity(QuizActivity.class, quiz()).setup().get();
    }

    private static QuizActivity open() throws Exception {
        return open(quiz());
    }

    private static QuizActivity open(Intent intent) throws Exception {
        // The attempt loads asynchronously, so the activity is only handed back once the content
        // layout has turned visible.
        final QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static ViewGroup tabs(QuizActivity activity) {
        // The first child of the SlidingTabLayout holds the tab views. The tests treat its
        // children as one per question, indexed from 0.
        return (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.tabs)).getChildAt(0);
    }

    private static View page(QuizActivity activity, int question) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Pages are matched by the arg_question_number argument, not by their place in the
            // fragment list. Question numbers count from 0, so page 0 is the question with the
            // image.
            if (fragment instanceof QuestionFragment && fragment.getArguments().getInt("arg_question_number") == question) {
                return fragment.getView();
            }
        }
        // Throws an AssertionError so that a missing page shows up as a test failure rather than a
        // NullPointerException.
        throw new AssertionError("no page " + question);
    }

    /** The answer row of a question's page. */
    private static View row(QuizActivity activity, int question, int answer) {
        // Answer rows are the children of answers_layout, in the order the answers arrive in the
        // attempt.
        return ((ViewGroup) page(activity, question).findViewById(R.id.answers_layout)).getChildAt(answer);
    }

    private static int icon(QuizActivity activity, int question, int answer) {
        ImageView image = row(activity, question, answer).findViewById(R.id.answer_image_view);
        // Icons are compared by the resource they were created from. That is how the tests tell
        // checked radio buttons and check boxes from unchecked ones.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static MenuItem toolbarItem(QuizActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static AlertDialog dialog(QuizActivity activity, String tag) {
        // Dialog fragments are shown through a fragment transaction, so the main looper is idled
        // before the lookup. The assertion message names the tag that was missing.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work to the looper. Idling after the click lets its effects,
        // such as finishing the activity, show up before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        // Reads the dialog's message view. The tests use it to tell the unanswered warning from
        // the plain confirmation.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fires the complete action through the toolbar menu, as a tap would. The tests then expect
     * the confirmation as QuizSendDialogFragment.
     */
    private static void complete(QuizActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_complete, 0);
    }

    private static String exception(String code) {
        // Builds an error reply by swapping the envelope's empty result for an exception with the
        // given errorcode. This relies on TestSupport.envelope("{}") containing the exact text
        // "result":{}.
        return TestSupport.envelope("{}").replace("\"result\":{}", "\"exception\":{\"errorcode\":\"" + code + "\"}");
    }

    @Test
    public void startLoadsTheAttemptWithItsImageAndShowsQuestionsAsTabs() throws Exception {
        QuizActivity activity = open();

        // The first request recorded is the attempt start, and it must carry quizid 5 from the
        // intent. The request after it must send the wstoken cookie.
        RecordedRequest start = server.takeRequest();
        assertEquals("5", Uri.parse(start.getPath()).getQueryParameter("quizid"));
        assertEquals("wstoken=token7", server.takeRequest().getHeader("Cookie"));
        // The image is saved under the app's external files directory, in a folder named after
        // quiz 5, and keeps the file name from its URL.
        File image = new File(activity.getExternalFilesDir(null), "mti-mobile/tests/test_5/map.png");
        assertTrue(image.exists());

        assertEquals("Итоговый тест", activity.getSupportActionBar().getTitle());
        assertEquals(2, tabs(activity).getChildCount());
        assertEquals("2", ((TextView) tabs(activity).getChildAt(1)).getText().toString());
        String html = shadowOf((WebView) page(activity, 0).findViewById(R.id.question_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Столица? <img src='file://" + image.getAbsolutePath() + "'>"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("QuizGuideDialogFragment"));

        // The guide dialog appears on the first open only. The second open in this same test must
        // not show it again.
        assertNull(open().getSupportFragmentManager().findFragmentByTag("QuizGuideDialogFragment"));
    }

    @Test
    public void answersActAsRadioButtonsOrCheckBoxesMarkTheTabAndComeBackForTheSameAttempt() throws Exception {
        QuizActivity activity = open();
        // Two clicks on the one-answer question leave only the second answer selected. Both clicks
        // on the multi-answer question stay selected.
        row(activity, 0, 0).performClick();
        row(activity, 0, 1).performClick();
        row(activity, 1, 0).performClick();
        row(activity, 1, 2).performClick();
        // A tab is marked as activated once its question has at least one selected answer.
        assertTrue(tabs(activity).getChildAt(0).isActivated());
        assertTrue(tabs(activity).getChildAt(1).isActivated());
        // The answers are saved one after another on AsyncTask's serial executor: wait for the last.
        FutureTask<Void> saved = new FutureTask<>(() -> null);
        // The empty task is queued behind the answer saves, so get() returns only after all of
        // them have run.
        AsyncTask.SERIAL_EXECUTOR.execute(saved);
        saved.get();

        // The server still reports every answer unselected, so these icons can only come from the
        // answers saved for attempt 51: radio 1 of question 0, and boxes 0 and 2 of question 1.
        QuizActivity again = open();
        assertEquals(R.drawable.ic_radio_button_unchecked_black_24dp, icon(again, 0, 0));
        assertEquals(R.drawable.ic_radio_button_checked_black_24dp, icon(again, 0, 1));
        assertEquals(R.drawable.ic_check_box_black_24dp, icon(again, 1, 0));
        assertEquals(R.drawable.ic_check_box_outline_blank_black_24dp, icon(again, 1, 1));
        assertEquals(R.drawable.ic_check_box_black_24dp, icon(again, 1, 2));
        assertTrue(tabs(again).getChildAt(0).isActivated());
    }

    @Test
    public void uncheckingTheLastAnswerOfAMultiAnswerQuestionUnmarksItsTab() throws Exception {
        QuizActivity activity = open();
        // Boxes 0 and 2 are checked, then box 0 is cleared. Box 2 is still checked, so the tab
        // stays marked.
        row(activity, 1, 0).performClick();
        row(activity, 1, 2).performClick();
        row(activity, 1, 0).performClick();
        assertTrue(tabs(activity).getChildAt(1).isActivated());

        // Clearing the last checked box leaves the question with no answer. Its icon returns to
        // the empty box and the tab loses its mark.
        row(activity, 1, 2).performClick();
        assertEquals(R.drawable.ic_check_box_outline_blank_black_24dp, icon(activity, 1, 2));
        assertFalse(tabs(activity).getChildAt(1).isActivated());
    }

    @Test
    public void anAnswerSentWithoutItsSelectionShowsUncheckedAndCountsAsUnanswered() throws Exception {
        // Drops the selected field from the first question's last answer only, so that answer
        // arrives with no selection state at all.
        bodies.put("attempt_start", TestSupport.envelope(attempt().replace(",\"selected\":false}]},", "}]},")));
        QuizActivity activity = open();
        assertEquals(R.drawable.ic_radio_button_unchecked_black_24dp, icon(activity, 0, 1));
        // An answer without a selection counts as unanswered. The tab stays unmarked, and
        // completing the quiz shows the unanswered warning.
        assertFalse(tabs(activity).getChildAt(0).isActivated());
        complete(activity);
        assertEquals(activity.getString(R.string.quiz_send_message_unanswered), message(dialog(activity, "QuizSendDialogFragment")));
    }

    @Test
    public void theBookmarkIconToggles() throws Exception {
        QuizActivity activity = open();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Each call toggles the bookmark. The looper is idled so that any posted menu refresh has
        // run before the icon is read.
        menu.performIdentifierAction(R.id.action_bookmark, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_bookmark_black_24dp, shadowOf(toolbarItem(activity, R.id.action_bookmark).getIcon()).getCreatedFromResId());

        menu.performIdentifierAction(R.id.action_bookmark, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_bookmark_border_black_24dp, shadowOf(toolbarItem(activity, R.id.action_bookmark).getIcon()).getCreatedFromResId());
    }

    @Test
    public void sendingConfirmsPostsTheAttemptAndTheTextbookShowsTheAttempts() throws Exception {
        // The send's reply is the list of attempts. Its timefinish and mark become the title and
        // the value of the first row in the textbook's attempts dialog.
        bodies.put("attempt_process", TestSupport.envelope(
                "[{\"attemptid\":51,\"num\":1,\"maxgrade\":10,\"sumgrade\":8,\"timefinish\":1700000000,\"mark\":\"8\"}]"));
        // The module's only quiz is 5. Position 1 of the textbook list is taken as that quiz's
        // entry.
        Intent book = new Intent(RuntimeEnvironment.getApplication(), LearnbookActivity.class).putExtra("id", "3")
                .putExtra("module", "{\"bookid\":3,\"name\":\"Модуль 1\",\"chapters\":[],"
                        + "\"quizes\":[{\"id\":5,\"step\":\"control\",\"weightpart\":0,\"weight\":0,\"access\":true,\"grade\":0}]}");
        LearnbookActivity learnbook = Robolectric.buildActivity(LearnbookActivity.class, book).setup().get();
        final ListView list = learnbook.findViewById(R.id.learnbook_list);
        // The textbook fills its list asynchronously, so the click waits until an adapter is set.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 1, 1);
        // The textbook starts the quiz for a result with request code 2. That same intent opens
        // the quiz below, so the whole round trip is covered.
        ShadowActivity.IntentForResult started = shadowOf(learnbook).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);

        QuizActivity activity = open(started.intent);
        row(activity, 0, 1).performClick();
        complete(activity);
        // Question 1 still has no answer, so the confirmation carries the unanswered warning. The
        // negative button only closes the dialog.
        AlertDialog confirm = dialog(activity, "QuizSendDialogFragment");
        assertEquals(activity.getString(R.string.quiz_send_message_unanswered), message(confirm));
        click(confirm, DialogInterface.BUTTON_NEGATIVE);

        // With both questions answered, the plain confirmation appears, and the positive button
        // sends the attempt.
        row(activity, 1, 1).performClick();
        complete(activity);
        confirm = dialog(activity, "QuizSendDialogFragment");
        assertEquals(activity.getString(R.string.quiz_send_message), message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // The result dialog appears only after the send has finished, so waiting for it also waits
        // for the request.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("QuizResultSentDialogFragment") != null);

        RecordedRequest post;
        // Requests made earlier, such as the start and the image download, are skipped until the
        // attempt_process one is reached.
        do {
            post = server.takeRequest();
        } while (!post.getPath().contains("attempt_process"));
        // The attempt_result form field holds the URL-encoded attempt JSON. It must be marked
        // finished and must carry the chosen answer of question 0 as selected.
        String sent = URLDecoder.decode(post.getBody().readUtf8().replace("attempt_result=", ""), "UTF-8");
        assertTrue(sent, sent.contains("\"finished\":true"));
        assertTrue(sent, sent.contains("{\"text\":\"Тверь\",\"ordernum\":1,\"selected\":true}"));

        // Confirming the result dialog finishes the quiz with RESULT_OK.
        click(dialog(activity, "QuizResultSentDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Feeding that result back makes the textbook show its attempts dialog, built from the
        // attempt_process reply. The first row shows the formatted finish time and the mark.
        shadowOf(learnbook).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        AlertDialog attempts = (AlertDialog) ShadowDialog.getLatestDialog();
        View attempt = attempts.getListView().getAdapter().getView(0, null, attempts.getListView());
        assertEquals("2023-11-15 01:13:20", ((TextView) attempt.findViewById(R.id.list_item_title)).getText().toString());
        assertEquals("Оценка: 8", ((TextView) attempt.findViewById(R.id.list_item_value)).getText().toString());
    }

    @Test
    public void backAndUpAskBeforeLeaving() throws Exception {
        QuizActivity activity = open();
        // The Up item and the back key both go through QuizExitDialogFragment. Declining keeps the
        // activity, and confirming finishes it with RESULT_CANCELED.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        click(dialog(activity, "QuizExitDialogFragment"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(dialog(activity, "QuizExitDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aServerErrorCodeShowsItsMessageAndRepeatLoadsAgain() throws Exception {
        // The start request fails with errorcode invalidquizid. That must map to the invalid-quiz
        // message and show the repeat button instead of the content.
        bodies.put("attempt_start", exception("invalidquizid"));
        final QuizActivity activity = start();
        final View repeat = activity.findViewById(R.id.btn_repeat);
        TestSupport.waitFor(() -> repeat.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.dialog_invalid_quiz_id),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());

        // With a valid attempt put back, repeat must load again in the same activity and show both
        // tabs.
        bodies.put("attempt_start", TestSupport.envelope(attempt()));
        repeat.performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals(2, tabs(activity).getChildCount());
    }

    @Test
    public void anImageThatCannotBeDownloadedShowsItsError() throws Exception {
        // With no canned body for the image, its download fails. The whole load then counts as
        // failed and shows the image error text instead of the questions.
        bodies.remove("/pluginfile.php/5/map.png");
        final QuizActivity activity = start();
        TestSupport.waitFor(() -> activity.findViewById(R.id.btn_repeat).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.dialog_cantload_images_for_test),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
    }

    @Test
    public void aRefusedSendShowsTheErrorAndKeepsTheQuizOpen() throws Exception {
        // The send is refused with attemptalreadyclosed. The refusal appears in the result dialog,
        // the complete item has no action view left, and confirming leaves the quiz open.
        bodies.put("attempt_process", exception("attemptalreadyclosed"));
        QuizActivity activity = open();
        complete(activity);
        click(dialog(activity, "QuizSendDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("QuizResultSentDialogFragment") != null);

        assertEquals(activity.getString(R.string.dialog_attempt_already_closed),
                message(dialog(activity, "QuizResultSentDialogFragment")));
        assertNull(toolbarItem(activity, R.id.action_complete).getActionView());
        click(dialog(activity, "QuizResultSentDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEndedSessionSendsToSignIn() throws Exception {
        // The replace works only because TestSupport.envelope writes "user_id":7. With user_id 0
        // the reply counts as an ended session, and the activity starts AuthActivity.
        bodies.put("attempt_start", TestSupport.envelope("{}").replace("\"user_id\":7", "\"user_id\":0"));
        final QuizActivity activity = start();
        TestSupport.waitFor(() -> activity.findViewById(R.id.btn_repeat).getVisibility() == View.VISIBLE);
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
