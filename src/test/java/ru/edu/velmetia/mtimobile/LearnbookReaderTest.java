/*
 * Robolectric tests that drive the textbook screens from start to end: the contents list, the
 * module list, the reader, the position sync service and the download-info service. Each test
 * calls TestSupport.signIn, starts the HTTPS archive server for book 1, then hands the answers map
 * to TestSupport.serve; several tests put or remove entries after that, so replies are taken from
 * the map as requests arrive. Tests that open a book first place it on disk as a finished
 * download. Reading states go through the Room DAO on a worker thread via db(). tearDown stops
 * both servers and puts back the default HTTPS socket factory.
 */
package ru.edu.velmetia.mtimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.MockWebServer;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadInfoService;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadManager;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadService;
import ru.edu.velmetia.mtimobile.other.ReaderClient;
import ru.edu.velmetia.mtimobile.v2.database.DefaultDatabase;
import ru.edu.velmetia.mtimobile.v2.database.MtiDao;
import ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LearnbookReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replies for the API server keyed by names such as lb_content, lb_userinfo or sync; a test
     * may change an entry between two calls, as the sync test does, or remove one.
     */
    private final Map<String, String> answers = new HashMap<>();
    private MockWebServer api;
    private MockWebServer archives;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn("anna");
        // Started before anything else: LearnbooksFixture.url, used by placeDownload and the
        // userinfo reply, reads the port of the archive server that archiveServer keeps.
        archives = LearnbooksFixture.archiveServer(LearnbooksFixture.bookZip());
        api = TestSupport.serve(answers);
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
        // Besides stopping the server, this puts back the default HTTPS socket factory that
        // archiveServer replaced.
        LearnbooksFixture.shutdown(archives);
    }

    /** Room refuses the main thread. */
    private <T> T db(Callable<T> query) throws Exception {
        // Blocks on get until the query ends; an exception thrown by the query comes back wrapped
        // in an ExecutionException and fails the test.
        return Executors.newSingleThreadExecutor().submit(query).get();
    }

    private MtiDao dao() {
        return DefaultDatabase.getInstance(app).mtiDao();
    }

    /**
     * All states belong to account 7 and book 1, the ids the sync test's queries use. Sync status
     * 0 marks a state still to send and 1 one already sent: in the sync test chapter 71 with 0 is
     * sent and 72 with 1 is not. A stop part of "0.5" shows as 50 on the chapter's progress bar.
     */
    private ReadingState state(int chapter, String part, int sync) {
        ReadingState state = new ReadingState();
        state.setAccountId(7);
        state.setBookId(1);
        state.setBookChapterId(chapter);
        state.setModified(5);
        state.setStopReaderIndexPath("3.1");
        state.setStopReaderPart(part);
        state.setWasRead("0");
        state.setSyncStatus(sync);
        return state;
    }

    private static ListView waitForList(final ListView list) throws Exception {
        // The screens set their adapters only after loading, so rows can only be read once the
        // adapter is there.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** As the list opens a downloaded book of version 200. */
    private static Intent contentsIntent() {
        // lbid is an int here, while the reader takes lbid and id as strings; modified 200 matches
        // the version placeDownload writes in these tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LearnbookSectionedActivity.class);
        intent.putExtra("lbid", 1);
        intent.putExtra("modified", 200);
        intent.putExtra("is_available", true);
        return intent;
    }

    private static Intent readerIntent(String chapter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class);
        intent.putExtra("lbid", "1");
        intent.putExtra("id", chapter);
        return intent;
    }

    /** A WebView that keeps the scripts the reader's client runs in it. */
    private static class RecordingWebView extends WebView {
        final List<String> urls = new ArrayList<>();

        RecordingWebView() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Records only: no page is loaded, so the javascript: calls that onPageFinished makes can
         * be checked afterwards.
         */
        @Override
        public void loadUrl(String url) {
            urls.add(url);
        }
    }

    /**
     * Book 1 is on disk at version 200 and chapter 71 has a stored position; the contents reply
     * gives version 250, two modules and one quiz. The test walks from the module list to the
     * chapters of module 1 and then to a quiz and a chapter.
     */
    @Test
    public void contentsListModulesThenChaptersWithProgressAndQuizzes() throws Exception {
        LearnbooksFixture.placeDownload(1, 200, 2, LearnbooksFixture.bookZip(), "");
        db(() -> {
            dao().insertReadingState(state(71, "0.5", 1));
            return null;
        });
        // Module 12 comes before module 11 in the reply but has the higher pos; only module 11
        // exists in the archive, whose content.json has just book 11. The quiz's weightpart 2,
        // weight 10 and grade 85 are what the grade label shows.
        answers.put("lb_content", TestSupport.envelope("{\"lbid\":1,\"timemodified\":250,\"finalgrade\":0,"
                + "\"finalweightpart\":0,\"finalweight\":10,\"modules\":["
                + "{\"bookid\":12,\"name\":\"Модуль 2\",\"pos\":2,\"quizes\":[]},"
                + "{\"bookid\":11,\"name\":\"Модуль 1\",\"pos\":1,\"quizes\":[{\"id\":501,\"step\":\"control\","
                + "\"weightpart\":2,\"weight\":10,\"access\":true,\"grade\":85}]}]}"));
        LearnbookSectionedActivity contents = Robolectric.buildActivity(LearnbookSectionedActivity.class, contentsIntent()).setup().get();
        ListView modules = waitForList(contents.findViewById(R.id.learnbook_sections_list));
        assertEquals(2, modules.getAdapter().getCount());
        // Position 0 shows module 1 although the reply lists module 2 first, so the list follows
        // pos rather than the reply's order.
        assertEquals("Модуль 1", text(modules.getAdapter().getView(0, null, modules), R.id.list_item_title));
        // The server's version is newer: the list is told to download it.
        assertEquals(Activity.RESULT_OK, shadowOf(contents).getResultCode());
        // 250 is the reply's timemodified; because it differs from the 200 in the intent, the
        // screen returns RESULT_OK with the new version for the list to download.
        assertEquals(250, shadowOf(contents).getResultIntent().getIntExtra("modified", 0));

        // Position 1 is module 12, which has no book in the downloaded archive, so a toast is
        // shown and nothing is started.
        modules.performItemClick(null, 1, 0);
        assertEquals("Материалы модуля не найдены в загруженном учебнике", ShadowToast.getTextOfLatestToast());
        modules.performItemClick(null, 0, 0);
        Intent module = shadowOf(contents).getNextStartedActivity();
        assertEquals(LearnbookActivity.class.getName(), module.getComponent().getClassName());

        LearnbookActivity learnbook = Robolectric.buildActivity(LearnbookActivity.class, module).setup().get();
        ListView rows = waitForList(learnbook.findViewById(R.id.learnbook_list));
        // Only rows 1 and 4 are checked; row 1 is chapter 71 although content.json lists chapter
        // 72 first.
        assertEquals(5, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(1, null, rows);
        assertEquals("Спрос", text(first, R.id.list_item_title));
        // 50 comes from the stop part "0.5" of the state stored for chapter 71 at the start of the
        // test.
        assertEquals(50, ((ProgressBar) first.findViewById(R.id.progress_bar)).getProgress());
        View quiz = rows.getAdapter().getView(4, null, rows);
        assertEquals("Контрольный тест", text(quiz, R.id.grade_label));
        // Grade 85, then weightpart and weight as "(2/10)".
        assertEquals("85 (2/10)", text(quiz, R.id.grade_value));

        rows.performItemClick(null, 4, 4);
        Intent test = shadowOf(learnbook).getNextStartedActivity();
        // Given as a string, with no class literal for QuizActivity.
        assertEquals("ru.edu.velmetia.mtimobile.v2.activities.quiz.QuizActivity", test.getComponent().getClassName());
        assertEquals(501, test.getIntExtra("arg_quiz_id", 0));
        rows.performItemClick(null, 1, 1);
        Intent read = shadowOf(learnbook).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        // The chapter id reaches the reader as the string "71", the form readerIntent uses.
        assertEquals("71", read.getStringExtra("id"));
    }

    /**
     * With no lb_content reply the screen lists the books found in the archive's content.json
     * instead of the server's modules; book 11 is the only one.
     */
    @Test
    public void contentsWithoutAnAnswerFromTheServerListTheBooksOfTheArchive() throws Exception {
        LearnbooksFixture.placeDownload(1, 200, 2, LearnbooksFixture.bookZip(), "");
        LearnbookSectionedActivity contents = Robolectric.buildActivity(LearnbookSectionedActivity.class, contentsIntent()).setup().get();
        ListView books = waitForList(contents.findViewById(R.id.learnbook_sections_list));
        assertEquals(1, books.getAdapter().getCount());
        assertEquals("Спрос и предложение", text(books.getAdapter().getView(0, null, books), R.id.list_item_title));
        books.performItemClick(null, 0, 0);
        assertEquals(LearnbookActivity.class.getName(), shadowOf(contents).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The font size and night mode chosen in one reader must still apply in a new reader of the
     * same chapter, and the position saved on pause must be handed back to the page once it has
     * loaded.
     */
    @Test
    public void readerKeepsFontSizeAndNightModeAndRestoresTheSavedPosition() throws Exception {
        LearnbooksFixture.placeDownload(1, 200, 2, LearnbooksFixture.bookZip(), "");
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, readerIntent("71")).setup();
        ReaderActivity reader = controller.get();
        final WebView page = reader.findViewById(R.id.reader_web_view);
        TestSupport.waitFor(() -> page.getUrl() != null);
        // The chapter page is loaded from book_1 under the books root, so the archive has been
        // unpacked into a folder named after the book.
        assertTrue(page.getUrl().endsWith("/mti-mobile/books/book_1/71.html"));
        // The title is the name content.json gives chapter 71.
        assertEquals("Спрос", reader.getSupportActionBar().getTitle().toString());

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_font_bigger));
        // Checked again in the second reader, so the size is kept across readers.
        assertEquals(16, page.getSettings().getDefaultFontSize());
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_night_mode));
        ((ReaderActivity.ReaderInterface) shadowOf(page).getJavascriptInterface("MtiReader")).savePosition("2.4", "0.4");
        // Pausing stores the position. The write runs off the main thread, so the loop below polls
        // the DAO up to 100 times at 50 ms, about five seconds, and returns null if no row turns
        // up.
        controller.pause();
        ReadingState saved = db(() -> {
            for (int i = 0; i < 100; i++) {
                ReadingState state = dao().queryReadingStateByBookChapterSync(7, 71);
                if (state != null) {
                    return state;
                }
                Thread.sleep(50);
            }
            return null;
        });
        assertEquals("2.4", saved.getStopReaderIndexPath());
        assertEquals("0.4", saved.getStopReaderPart());
        // A fresh position is stored with sync status 0, so the sync service will send it.
        assertEquals(0, saved.getSyncStatus());

        ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, readerIntent("71")).setup().get();
        final WebView next = again.findViewById(R.id.reader_web_view);
        TestSupport.waitFor(() -> next.getUrl() != null);
        assertEquals(16, next.getSettings().getDefaultFontSize());
        RecordingWebView view = new RecordingWebView();
        // Runs the new reader's client on the recording view to collect the scripts it runs once
        // the page has finished.
        shadowOf(next).getWebViewClient().onPageFinished(view, next.getUrl());
        // The saved index path "2.4" is handed to the page, and night mode is turned on through
        // the body's class list.
        assertTrue(view.urls.contains("javascript:updateElementPositionWithIndexPath('2.4')"));
        assertTrue(view.urls.contains("javascript:document.body.classList.add('nightmode');"));
    }

    @Test
    public void readerLinksMoveBetweenChaptersAndOpenOtherPagesInTheWebScreen() throws Exception {
        LearnbooksFixture.placeDownload(1, 200, 2, LearnbooksFixture.bookZip(), "");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent("71")).setup().get();
        WebView page = reader.findViewById(R.id.reader_web_view);
        ReaderClient client = (ReaderClient) shadowOf(page).getWebViewClient();

        // A reader link in the page leaves the reader as an ACTION_VIEW intent. A ReaderActivity
        // started with that intent only passes it on: it finishes and starts the reader for
        // chapter 72.
        client.shouldOverrideUrlLoading(page, "mtimobile:///reader?lbid=1&id=72");
        Intent link = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        ReaderActivity router = Robolectric.buildActivity(ReaderActivity.class, link).setup().get();
        assertTrue(router.isFinishing());
        Intent chapter = shadowOf(router).getNextStartedActivity();
        ReaderActivity second = Robolectric.buildActivity(ReaderActivity.class, chapter).setup().get();
        final WebView secondPage = second.findViewById(R.id.reader_web_view);
        TestSupport.waitFor(() -> secondPage.getUrl() != null);
        assertTrue(secondPage.getUrl().endsWith("/book_1/72.html"));

        // Any other link opens WebviewActivity with the link in its url extra.
        client.shouldOverrideUrlLoading(page, "https://example.org/article");
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/article", web.getStringExtra("url"));
    }

    /**
     * Chapter 71 is unsynced and chapter 72 synced. The first run gets status false from the
     * server and must leave 71 unsynced; the second gets true and must mark it synced.
     */
    @Test
    public void syncSendsUnsyncedPositionsAndMarksThemSyncedOnlyWhenTheServerConfirms() throws Exception {
        db(() -> {
            dao().insertReadingState(state(71, "0.5", 0));
            dao().insertReadingState(state(72, "1", 1));
            return null;
        });
        final SyncService service = Robolectric.buildService(SyncService.class).create().get();
        final Intent work = new Intent(SyncService.ACTION_SYNC);

        answers.put("sync", "{\"result\":{\"status\":false}}");
        // onHandleWork uses Room, so it runs through db() off the main thread as well.
        db(() -> {
            service.onHandleWork(work);
            return null;
        });
        // The request body is form-encoded. Uri.decode decodes only %XX escapes, so plus signs are
        // turned into spaces first.
        String sent = Uri.decode(api.takeRequest().getBody().readUtf8().replace('+', ' '));
        assertTrue(sent, sent.contains("\"book_chapters\":{\"71\":{"));
        assertTrue(sent, sent.contains("\"stop_reader_part\":\"0.5\""));
        // Chapter 72, already synced, must not be sent.
        assertTrue(sent, !sent.contains("\"72\""));
        // One state is still unsynced after the server replied status false.
        assertEquals(1, (int) db(() -> dao().queryNotSyncedReadingStateListSync(7).size()));

        answers.put("sync", "{\"result\":{\"status\":true}}");
        db(() -> {
            service.onHandleWork(work);
            return null;
        });
        assertEquals(0, (int) db(() -> dao().queryNotSyncedReadingStateListSync(7).size()));
    }

    /**
     * No archive of book 1 is on disk, so the module screen offers a download. The userinfo reply
     * points at the archive server with version 200, and the test checks the queued download and
     * the start of DownloadService.
     */
    @Test
    public void bookNotFoundOffersTheDownloadWithTheUrlFromUserInfo() throws Exception {
        answers.put("lb_userinfo", TestSupport.envelope("{\"id\":1,\"download_url\":\"" + LearnbooksFixture.url(1)
                + "\",\"modified\":200,\"zip_size\":2000,\"client_size\":4000,\"chapters_userinfo\":[],\"user_marks\":[]}"));
        Intent open = new Intent(app, LearnbookActivity.class);
        open.putExtra("id", "1");
        ActivityController<LearnbookActivity> controller = Robolectric.buildActivity(LearnbookActivity.class, open).setup();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Turned while the screen looks for the book again: the user answers the dialog it keeps.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        controller.recreate();
        final LearnbookActivity learnbook = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Учебник не найден", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted to the main looper, after which the screen is
        // finishing and DownloadInfoService has been started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(learnbook.isFinishing());
        Intent info = shadowOf(app).getNextStartedService();
        assertEquals(DownloadInfoService.class.getName(), info.getComponent().getClassName());
        // The service reads the userinfo reply, stores a pending download row with the reply's url
        // and version, and starts DownloadService for row 1.
        Robolectric.buildService(DownloadInfoService.class, info).create().startCommand(0, 1);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Учебник загружается", ShadowToast.getTextOfLatestToast());
        Cursor row = new DownloadManager(app).getDownload(1);
        row.moveToFirst();
        assertEquals(LearnbooksFixture.url(1), row.getString(row.getColumnIndex("uri")));
        assertEquals(200, row.getInt(row.getColumnIndex("modified")));
        assertEquals(DownloadManager.STATUS_PENDING, row.getInt(row.getColumnIndex("status")));
        row.close();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(1, download.getIntExtra("_id", 0));
    }

    /**
     * A reply whose result is null produces one toast; a request with no reply in the map produces
     * the wrong-server-response toast. Neither case stores a download row or starts another
     * service.
     */
    @Test
    public void userInfoWithoutAResultOrWithAnErrorIsToldAndNothingIsQueued() throws Exception {
        answers.put("lb_userinfo", TestSupport.envelope("null"));
        // prepareDownload only starts DownloadInfoService; the test then runs that service with
        // the same intent.
        DownloadInfoService.prepareDownload(app, 1);
        Intent info = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadInfoService.class, info).create().startCommand(0, 1);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Доступ запрещён", ShadowToast.getTextOfLatestToast());

        answers.remove("lb_userinfo");
        ShadowToast.reset();
        // A second start of the same intent, with its own start id, after the userinfo reply was
        // removed.
        Robolectric.buildService(DownloadInfoService.class, info).create().startCommand(0, 2);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.dialog_wrong_server_response_title), ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadManager.STATUS_NOT_EXIST, new DownloadManager(app).getDownloadStatus(1));
        // The only started service was the one taken at the start, so nothing else was queued.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
