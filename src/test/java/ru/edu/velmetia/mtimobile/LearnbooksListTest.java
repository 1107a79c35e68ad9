/*
 * Robolectric tests of the textbook list screen: grouping by discipline, the filters, each row's
 * status line and buttons, downloads by DownloadService from the HTTPS archive server with pause,
 * resume and Range, updates, failures, the version handed back by the contents screen, and
 * removing books. setUp serves a book list with book 1 at version 200. open() builds a new
 * activity and waits for its adapter. runDownload takes the next started service intent and runs
 * it until the row reaches status 2 or 3.
 */
package ru.edu.velmetia.mtimobile;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadDataBase;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadManager;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LearnbooksListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> answers = new HashMap<>();
    private MockWebServer api;
    private MockWebServer archives;
    private byte[] zip;
    /**
     * Set by each open(); the menu, click and result calls go to the latest one.
     */
    private LearnbooksListActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn("anna");
        zip = LearnbooksFixture.bookZip();
        archives = LearnbooksFixture.archiveServer(zip);
        // Book 1 is at version 200, so a download placed at 200 is current and one at 100 shows an
        // update.
        answers.put("lb_list", LearnbooksFixture.list(200));
        api = TestSupport.serve(answers);
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
        LearnbooksFixture.shutdown(archives);
    }

    private ListView open() throws Exception {
        activity = Robolectric.buildActivity(LearnbooksListActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.learnbooks_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** The row the list shows at this position, bound afresh. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so each call shows the current
        // state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = row(list, i);
            TextView title = row.findViewById(R.id.learnbook_title);
            // Book rows have a learnbook_title; header rows do not and appear in brackets, giving
            // for example "[Экономика];Микроэкономика;".
            titles.append(title != null ? title.getText() : "[" + text(row, R.id.list_item_title) + "]").append(';');
        }
        return titles.toString();
    }

    private int status(int id) {
        return new DownloadManager(app).getDownloadStatus(id);
    }

    /** Runs the service as Android would, with the intent the app started it with. */
    private void runDownload(final int id) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("_id", 0));
        // Started with start id 1; the download runs off the main thread, so the wait ends once
        // status is 2 (finished) or 3 (failed).
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor(() -> status(id) == 2 || status(id) == 3);
    }

    /**
     * Rows are the header of discipline 1, books 1 and 2, the header of discipline 2 and book 3.
     */
    @Test
    public void listsBooksByDisciplineAndFiltersHideUnavailableAndCompleted() throws Exception {
        ListView list = open();
        assertEquals("[Экономика];Микроэкономика;Макроэкономика;[Право];Гражданское право;", titles(list));
        View book = row(list, 1);
        assertEquals("Форма контроля: Экзамен", text(book, R.id.learnbook_control));
        // From zip_size 5500000: 5500000 / 1048576 gives 5.2.
        assertEquals("Размер:\n5.2 МБ", text(book, R.id.learnbook_size));
        assertEquals("Скачать", text(book, R.id.learnbook_multibutton));
        View unavailable = row(list, 2);
        assertEquals("Недоступен", text(unavailable, R.id.learnbook_progresstext));
        assertEquals(View.VISIBLE, unavailable.findViewById(R.id.learnbook_progresstext).getVisibility());
        assertEquals("Оценка: 5", text(row(list, 4), R.id.learnbook_grade));

        RoboMenuItem notAvailable = new RoboMenuItem(R.id.action_filter_show_not_available);
        notAvailable.setChecked(true);
        // Checking the item hides book 2, the only unavailable book.
        activity.onOptionsItemSelected(notAvailable);
        assertEquals("[Экономика];Микроэкономика;[Право];Гражданское право;", titles(list));
        RoboMenuItem completed = new RoboMenuItem(R.id.action_filter_show_completed);
        completed.setChecked(true);
        activity.onOptionsItemSelected(completed);
        // Book 3, the only one with a grade, goes, and with it the header of its discipline.
        assertEquals("[Экономика];Микроэкономика;", titles(list));

        // The filters are kept for the next visit.
        assertEquals("[Экономика];Микроэкономика;", titles(open()));
    }

    @Test
    public void aRecycledRowShowsTheStatusLineOfItsBook() throws Exception {
        // Book 3 gets an empty url, so its row hides the status line.
        answers.put("lb_list", LearnbooksFixture.list(200).replace(LearnbooksFixture.url(3), ""));
        ListView list = open();
        View noUrl = row(list, 4);
        assertEquals(View.GONE, noUrl.findViewById(R.id.learnbook_progresstext).getVisibility());
        // Row 1 is bound into the view of row 4, which had hidden the status line; binding must
        // show it again with book 1's own text.
        View recycled = list.getAdapter().getView(1, noUrl, list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.learnbook_progresstext).getVisibility());
        assertEquals("Доступен", text(recycled, R.id.learnbook_progresstext));
    }

    @Test
    public void downloadsOverHttpsThenOffersOpenAndTheNotificationOpensTheBook() throws Exception {
        ListView list = open();
        row(list, 1).findViewById(R.id.learnbook_multibutton).performClick();
        // Runs the download the button queued for row 1 against the archive server.
        runDownload(1);

        assertEquals(2, status(1));
        assertArrayEquals(zip, Files.readAllBytes(new File(LearnbooksFixture.root() + "book_1.zip").toPath()));
        RecordedRequest request = archives.takeRequest();
        assertEquals("/book_1.zip", request.getPath());
        // The archive request carries the session cookie.
        assertEquals("wstoken=token7", request.getHeader("Cookie"));
        // The service's broadcast, sent after the status is stored, binds the shown row again.
        TestSupport.waitFor(() -> "Загружен".equals(text(list.getChildAt(1), R.id.learnbook_progresstext)));
        // The shown child, not a fresh row, so the assertions see what the broadcast rebound.
        View book = list.getChildAt(1);
        assertEquals("Открыть", text(book, R.id.learnbook_multibutton));

        book.findViewById(R.id.learnbook_multibutton).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(LearnbookSectionedActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("lbid", 0));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = null;
        // The last notification that has a contentIntent is taken as the one for the finished
        // download.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.contentIntent != null) {
                done = notification;
            }
        }
        assertNotNull(done);
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        // Tapping the notification opens LearnbookActivity, which unpacks the archive, starts the
        // contents screen for book 1 and finishes.
        LearnbookActivity learnbook = Robolectric.buildActivity(LearnbookActivity.class, tap).setup().get();
        TestSupport.waitFor(() -> learnbook.isFinishing());
        Intent contents = shadowOf(learnbook).getNextStartedActivity();
        assertEquals(LearnbookSectionedActivity.class.getName(), contents.getComponent().getClassName());
        assertEquals(1, contents.getIntExtra("lbid", 0));
        // content.json now lies in the book_1 folder, so the archive has been unpacked.
        assertTrue(new File(LearnbooksFixture.root() + "book_1/content.json").exists());
    }

    @Test
    public void pausesAndResumesFromThePartialFileWithRange() throws Exception {
        byte[] part = Arrays.copyOf(zip, 100);
        // 100 of the archive's bytes as a partial file, with status 1.
        LearnbooksFixture.placeDownload(1, 200, 1, part, ".tmp");
        ContentValues size = new ContentValues();
        size.put("download_size", 400);
        // With a size of 400, the 100 bytes already there show as 25 on the progress bar.
        DownloadDataBase.getDB(app).update("downloads", size, "_id = 1", null);
        ListView list = open();
        View loading = row(list, 1);
        assertEquals("Загружается", text(loading, R.id.learnbook_progresstext));
        assertEquals(25, ((ProgressBar) loading.findViewById(R.id.learnbook_progressbar)).getProgress());

        // Clicking while downloading pauses: status 4, and the button offers to continue.
        row(list, 1).findViewById(R.id.learnbook_multibutton).performClick();
        assertEquals(4, status(1));
        View paused = row(list, 1);
        assertEquals("Продолжить", text(paused, R.id.learnbook_multibutton));

        paused.findViewById(R.id.learnbook_multibutton).performClick();
        runDownload(1);
        assertEquals(2, status(1));
        // The resumed request asks for the bytes from 100 on, and the file pieced together equals
        // the whole archive.
        assertEquals("bytes=100-", archives.takeRequest().getHeader("Range"));
        assertArrayEquals(zip, Files.readAllBytes(new File(LearnbooksFixture.root() + "book_1.zip").toPath()));
    }

    @Test
    public void aServerThatIgnoresTheRangeGivesTheWholeBookOnce() throws Exception {
        LearnbooksFixture.placeDownload(1, 200, 4, Arrays.copyOf(zip, 100), ".tmp");
        // The queue dispatcher ignores Range and sends the whole archive with 200, so the service
        // must replace the 100 bytes already stored rather than add to them; the result must still
        // equal the archive.
        archives.setDispatcher(new QueueDispatcher());
        archives.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        row(open(), 1).findViewById(R.id.learnbook_multibutton).performClick();
        runDownload(1);
        assertEquals(2, status(1));
        assertArrayEquals(zip, Files.readAllBytes(new File(LearnbooksFixture.root() + "book_1.zip").toPath()));
    }

    @Test
    public void updateDownloadsTheBookAgainWhenModifiedDiffers() throws Exception {
        // Version 100 on disk against 200 in the list, so the row offers an update.
        LearnbooksFixture.placeDownload(1, 100, 2, zip, "");
        ListView list = open();
        View book = row(list, 1);
        assertEquals("Доступно обновление", text(book, R.id.learnbook_progresstext));
        View update = book.findViewById(R.id.learnbook_btn_update);
        assertEquals(View.VISIBLE, update.getVisibility());

        // Without storage the book stays as it is, as for the first download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        update.performClick();
        assertEquals(app.getString(R.string.activity_course_list_sd_no_access), ShadowToast.getTextOfLatestToast());
        // The book keeps status 2 when storage is missing.
        assertEquals(2, status(1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        update.performClick();
        // The update starts DownloadService later, so the test waits for it before running it.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runDownload(1);
        assertEquals(2, status(1));
        book = row(list, 1);
        // After the download the row matches the list's version, so no update is offered.
        assertEquals(View.GONE, book.findViewById(R.id.learnbook_btn_update).getVisibility());
        assertEquals("Загружен", text(book, R.id.learnbook_progresstext));
    }

    @Test
    public void aFailedDownloadIsMarkedAndOffersToTryAgain() throws Exception {
        ListView list = open();
        // Row 4 is book 3, whose archive url gets 404 from the archive server.
        row(list, 4).findViewById(R.id.learnbook_multibutton).performClick();
        runDownload(3);
        assertEquals(3, status(3));
        View book = row(list, 4);
        assertEquals("Ошибка загрузки", text(book, R.id.learnbook_progresstext));
        assertEquals("Повторить", text(book, R.id.learnbook_multibutton));
    }

    /**
     * Book 1 is current, so its button opens the contents screen. That screen's RESULT_OK with
     * version 250 must queue a new download of book 1 at that version.
     */
    @Test
    public void theListDownloadsTheNewerVersionTheContentsReported() throws Exception {
        LearnbooksFixture.placeDownload(1, 200, 2, zip, "");
        ListView list = open();
        row(list, 1).findViewById(R.id.learnbook_multibutton).performClick();
        Intent contents = shadowOf(activity).getNextStartedActivity();
        Intent newer = new Intent().putExtra("id", 1).putExtra("modified", 250);
        shadowOf(activity).receiveResult(contents, Activity.RESULT_OK, newer);
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Cursor row = new DownloadManager(app).getDownload(1);
        row.moveToFirst();
        assertEquals(250, row.getInt(row.getColumnIndex("modified")));
        // The book's row, not the header of discipline 1 before it.
        assertEquals(LearnbooksFixture.url(1), row.getString(row.getColumnIndex("uri")));
        assertEquals(DownloadManager.STATUS_PENDING, row.getInt(row.getColumnIndex("status")));
        row.close();
    }

    private void confirm(int menuItem) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuItem));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void removesOtherBooksAllBooksOrAFailedOneAfterConfirmation() throws Exception {
        LearnbooksFixture.placeDownload(1, 200, 2, zip, "");
        LearnbooksFixture.placeDownload(3, 300, 2, zip, "");
        // Only book 1 is given to the account, so book 3 counts as another book.
        AccountManager.getInstance().setLearnbooks(app, "[1]");
        ListView list = open();
        final File other = new File(LearnbooksFixture.root() + "book_3.zip");

        confirm(R.id.action_remove_other_books);
        // Removal runs off the main thread, so the test waits for book 3's archive to be gone.
        TestSupport.waitFor(() -> !other.exists());
        assertEquals(2, status(1));
        assertEquals(DownloadManager.STATUS_NOT_EXIST, status(3));
        assertEquals("Скачать", text(row(list, 4), R.id.learnbook_multibutton));

        confirm(R.id.action_remove_all_books);
        // Removing all books deletes the whole books folder.
        TestSupport.waitFor(() -> !new File(LearnbooksFixture.root()).exists());
        assertEquals(DownloadManager.STATUS_NOT_EXIST, status(1));
        assertEquals("Скачать", text(row(list, 1), R.id.learnbook_multibutton));

        // A failed partial download, left as a .tmp file with status 3.
        LearnbooksFixture.placeDownload(1, 200, 3, Arrays.copyOf(zip, 100), ".tmp");
        View failed = row(list, 1);
        assertEquals("Повторить", text(failed, R.id.learnbook_multibutton));
        // Clicking retry on a failed row removes the partial file and its row instead of starting
        // a download.
        failed.findViewById(R.id.learnbook_multibutton).performClick();
        TestSupport.waitFor(() -> !new File(LearnbooksFixture.root() + "book_1.zip.tmp").exists());
        assertEquals(DownloadManager.STATUS_NOT_EXIST, status(1));
    }
}
