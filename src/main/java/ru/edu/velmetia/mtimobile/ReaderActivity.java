/*
 * Shows one chapter of an unpacked learnbook in a WebView and remembers where the reader stopped.
 * onCreate either hands a data URI to Functions.openActivityFromUri and closes, or reads the book
 * and chapter ids, sets up the WebView and starts OpenChapterTask. The task reads the book index
 * and the stored ReadingState off the main thread. Its onPostExecute then sets the title and
 * chapterModified, picks a start position and loads the chapter file. The page script keeps
 * overwriting indexPath and readPart through ReaderInterface. Each onPause turns the last reported
 * pair into a new ReadingState and saves it.
 */
package ru.edu.velmetia.mtimobile;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;

import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Book;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Chapter;
import ru.edu.velmetia.mtimobile.other.DownloadLearnbookDialog;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.other.ReaderClient;
import ru.edu.velmetia.mtimobile.v2.database.DefaultDatabase;
import ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState;

/**
 * Читалка: глава <id>.html из распакованного учебника. Позицию чтения сообщает скрипт
 * script_mti_reader через MtiReader.savePosition, при уходе с экрана она сохраняется в
 * ReadingState, а SyncService отправляет её на сервер.
 * Ссылки mtimobile:/// из глав (ReaderClient) тоже приходят сюда и передаются в
 * Functions.openActivityFromUri.
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
public class ReaderActivity extends BaseActivity {
    // Key under which the night mode check is stored with savePreference and read back with
    // loadPreferenceBoolean, default false.
    private static final String NIGHT_MODE = "night_mode";

    private WebView readerWebView;
    private ReaderClient readerClient;

    // learnbookId and chapterId come from intent extras in onCreate; chapterModified stays 0 when
    // no chapter in the index matches; accountId stays 0 when the account id does not parse.
    private int learnbookId;
    private int chapterId;
    private int chapterModified;
    private int accountId;
    /**
     * The stored state of this chapter, null before the first save.
     */
    private ReadingState readingState;

    /**
     * Last position reported by the page; null until it is loaded.
     */
    private volatile String indexPath;
    // Progress through the chapter as the page reports it, always written in the same call as
    // indexPath; onPause parses it as a float, and 0.99 or more counts as read.
    private volatile String readPart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A data URI means the screen was opened from a link; it is passed on and the activity
        // closes before any view is set up, so nothing below runs.
        Uri data = getIntent().getData();
        if (data != null) {
            Functions.openActivityFromUri(this, data);
            finish();
            return;
        }

        // Both ids arrive as strings; a missing or non-numeric extra makes Integer.parseInt throw
        // NumberFormatException here.
        learnbookId = Integer.parseInt(getIntent().getStringExtra(MtiVars.JSON_RESULT_ACTIVITYPARAMS_LBID));
        chapterId = Integer.parseInt(getIntent().getStringExtra(MtiVars.JSON_RESULT_ACTIVITYPARAMS_ID));

        readerWebView = (WebView) findViewById(R.id.reader_web_view);
        readerWebView.getSettings().setJavaScriptEnabled(true);
        readerWebView.getSettings().setDefaultFontSize(PreferenceManager.getInstance().getFontSize(this));
        readerClient = new ReaderClient(this);
        readerWebView.setWebViewClient(readerClient);
        // The page script calls this object under the name MtiReader; its methods run on a WebView
        // thread, not the main thread.
        readerWebView.addJavascriptInterface(new ReaderInterface(), "MtiReader");

        // The chapter is loaded only in the task's onPostExecute, after the book index and stored
        // state are read.
        new OpenChapterTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is saved until the page has reported a position at least once, so leaving before
        // the script runs keeps the earlier stored state.
        if (indexPath != null) {
            ReadingState state = new ReadingState();
            state.setBookChapterId(chapterId);
            state.setBookId(learnbookId);
            state.setAccountId(accountId);
            state.setModified(chapterModified);
            state.setEditTime((int) Functions.getCurrentTimestamp());
            state.setStopReaderIndexPath(indexPath);
            state.setStopReaderPart(readPart);
            // A chapter once read to the end stays read.
            boolean wasRead = Float.parseFloat(readPart) >= 0.99f
                    || (readingState != null && "1".equals(readingState.getWasRead()));
            // Example: a part of "0.995" stores "1"; a part of "0.4" stores "1" only if
            // readingState already had "1", otherwise "0".
            state.setWasRead(wasRead ? "1" : "0");
            // 0 = not yet sent; SyncService sends it and sets 1.
            state.setSyncStatus(0);
            DefaultDatabase.getInstance(this).mtiDao().saveReadingState(state);
            // Keeping the saved state here lets a later pause see wasRead "1" without reading the
            // database again.
            readingState = state;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader, menu);
        menu.findItem(R.id.action_night_mode).setChecked(loadPreferenceBoolean(NIGHT_MODE, false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read before the switch so both font items step by 2 from the stored size.
        int fontSize = PreferenceManager.getInstance().getFontSize(this);
        switch (item.getItemId()) {
            case R.id.action_font_bigger:
                fontSize += 2;
                PreferenceManager.getInstance().setFontSize(this, fontSize);
                readerWebView.getSettings().setDefaultFontSize(fontSize);
                return true;
            case R.id.action_font_smaller:
                // Sizes go down only while above 8, e.g. 12 gives 10, then 8, then no change; the
                // bigger item has no upper limit.
                if (fontSize > 8) {
                    fontSize -= 2;
                    PreferenceManager.getInstance().setFontSize(this, fontSize);
                    readerWebView.getSettings().setDefaultFontSize(fontSize);
                }
                return true;
            case R.id.action_night_mode:
                // A checkable menu item does not toggle itself, so the check is flipped here
                // before it is saved.
                item.setChecked(!item.isChecked());
                savePreference(NIGHT_MODE, item.isChecked());
                // ReaderClient applies the mode when the page has loaded again, at the same place.
                if (indexPath != null) {
                    readerClient.setScrollToIndexPath(indexPath);
                }
                // The reload reruns the page so the new mode is applied.
                readerWebView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_reader;
    }

    /**
     * Called by script_mti_reader on the page's thread.
     */
    public class ReaderInterface {
        @JavascriptInterface
        public void savePosition(String indexPath, String part) {
            // Each call replaces the pair; onPause uses only the last one written.
            ReaderActivity.this.indexPath = indexPath;
            ReaderActivity.this.readPart = part;
        }
    }

    /**
     * Unpacks the book if needed, finds the chapter and its stored state, then loads the chapter
     * at the given or the stored position.
     */
    private class OpenChapterTask extends AsyncTask<Void, Void, List<Book>> {
        @Override
        protected List<Book> doInBackground(Void... voids) {
            // A null result means the book is not unpacked; onPostExecute then shows the download
            // dialog instead of the chapter.
            List<Book> books = LearnbookSectionedActivity.loadLearnbook(getApplicationContext(), learnbookId);
            try {
                // If the account id is not a number, the exception is only logged; readingState
                // stays null, and the chapter opens at the intent position or at its start.
                accountId = Integer.parseInt(AccountManager.getInstance().getId());
                readingState = DefaultDatabase.getInstance(ReaderActivity.this).mtiDao().queryReadingStateByBookChapterSync(accountId, chapterId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return books;
        }

        @Override
        protected void onPostExecute(List<Book> books) {
            super.onPostExecute(books);
            if (books == null) {
                // The dialog closes this screen whatever the answer.
                new DownloadLearnbookDialog().show(ReaderActivity.this, getSupportFragmentManager(), learnbookId);
                return;
            }

            // Every chapter of every book is compared with chapterId printed in decimal, e.g.
            // "42"; if several match, the last one sets the title and modified value.
            for (Book book : books) {
                for (Chapter chapter : book.getChapters()) {
                    if (chapter.getId().equals(chapterId + "")) {
                        getSupportActionBar().setTitle(chapter.getName());
                        // A non-numeric modified value throws NumberFormatException here.
                        chapterModified = Integer.parseInt(chapter.getModified());
                    }
                }
            }

            // A position given in the intent wins over the stored one, so a link into the chapter
            // opens there even if the reader stopped elsewhere.
            String startIndexPath = getIntent().getStringExtra(MtiVars.JSON_STATUS_INDEX_PATH);
            if (startIndexPath == null && readingState != null && readingState.getStopReaderIndexPath() != null) {
                startIndexPath = readingState.getStopReaderIndexPath();
            }
            if (startIndexPath != null) {
                // Set on ReaderClient before loadUrl so the position is used when this load
                // finishes.
                readerClient.setScrollToIndexPath(startIndexPath);
            }

            // The folder string is joined directly to the file name, e.g. a folder ending in "/"
            // with chapter 42 gives ".../42.html".
            readerWebView.loadUrl("file://" + LearnbookSectionedActivity.getLearnbookFolder(ReaderActivity.this, learnbookId) + chapterId + ".html");
        }
    }
}
