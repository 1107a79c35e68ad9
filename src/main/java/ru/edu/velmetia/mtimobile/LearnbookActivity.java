package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import ru.edu.velmetia.mtimobile.adapters.LearnbookSectionAdapter;
import ru.edu.velmetia.mtimobile.adapters.QuizAttemptsAdapter;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadManager;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Book;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Chapter;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Module;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Quize;
import ru.edu.velmetia.mtimobile.model.pojo.quizattempts.Attempts;
import ru.edu.velmetia.mtimobile.other.DownloadLearnbookDialog;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.v2.activities.quiz.QuizActivity;
import ru.edu.velmetia.mtimobile.v2.database.DefaultDatabase;
import ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState;

/**
 * Главы и тесты одного модуля учебника.
 * Без модуля (уведомление о загрузке, ссылка lms/course) открывает содержание учебника, а если
 * учебника нет на устройстве - предлагает его загрузить.
 */
public class LearnbookActivity extends BaseActivity {
    private static final String EXTRA_MODULE = "module";

    private ListView learnbookListView;
    private LearnbookSectionAdapter lAdapter;

    private int learnbookId;
    private Module module;

    AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Section headers are plain strings and open nothing.
            Object item = lAdapter.getItem(position);
            if (item instanceof Chapter) {
                Intent intent = new Intent(LearnbookActivity.this, ReaderActivity.class);
                intent.putExtra(MtiVars.JSON_RESULT_ACTIVITYPARAMS_LBID, learnbookId + "");
                intent.putExtra(MtiVars.JSON_RESULT_ACTIVITYPARAMS_ID, ((Chapter) item).getId());
                startActivity(intent);
            } else if (item instanceof Quize) {
                QuizActivity.start(LearnbookActivity.this, ((Quize) item).getId());
            }
        }
    };

    public static void start(Context context, int learnbookId, Module module) {
        Intent intent = new Intent(context, LearnbookActivity.class);
        intent.putExtra("id", learnbookId + "");
        intent.putExtra(EXTRA_MODULE, new Gson().toJson(module));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        learnbookId = Integer.parseInt(getIntent().getStringExtra("id"));

        learnbookListView = (ListView) findViewById(R.id.learnbook_list);
        learnbookListView.setOnItemClickListener(listViewClickListener);

        String moduleJson = getIntent().getStringExtra(EXTRA_MODULE);
        if (moduleJson != null) {
            module = new Gson().fromJson(moduleJson, Module.class);
            getSupportActionBar().setTitle(module.getName());
        } else {
            new OpenLearnbookTask().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Progress is read again after the reader has saved a position.
        if (module != null) {
            new ReadingStatesTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MtiVars.SAFR_TEST_ACTIVITY && resultCode == RESULT_OK) {
            // QuizActivity puts null here when the server sent no attempts.
            Attempts attempts = new Gson().fromJson(data.getStringExtra("attemptsResponse"), Attempts.class);
            if (attempts != null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.learnbook_quiz_attempts)
                        .setAdapter(new QuizAttemptsAdapter(this, attempts.getAttempts()), null)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_learnbook;
    }

    /**
     * Sets each chapter's progress from its stored stop_reader_part (0.5 gives 50) and shows the
     * module.
     */
    private class ReadingStatesTask extends AsyncTask<Void, Void, List<ReadingState>> {
        @Override
        protected List<ReadingState> doInBackground(Void... voids) {
            try {
                int accountId = Integer.parseInt(AccountManager.getInstance().getId());
                return DefaultDatabase.getInstance(LearnbookActivity.this).mtiDao().queryReadingStateListByBookSync(accountId, learnbookId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<ReadingState> readingStates) {
            super.onPostExecute(readingStates);
            for (Chapter chapter : module.getChapters()) {
                for (ReadingState readingState : readingStates) {
                    if (chapter.getId().equals("" + readingState.getBookChapterId()) && readingState.getStopReaderPart() != null) {
                        chapter.setProgress(Math.round(Float.parseFloat(readingState.getStopReaderPart()) * 100));
                    }
                }
            }

            if (lAdapter == null) {
                lAdapter = new LearnbookSectionAdapter(LearnbookActivity.this, module);
                learnbookListView.setAdapter(lAdapter);
            } else {
                lAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Without a module the book's contents are opened, once the archive is unpacked.
     */
    private class OpenLearnbookTask extends AsyncTask<Void, Void, List<Book>> {
        @Override
        protected List<Book> doInBackground(Void... voids) {
            return LearnbookSectionedActivity.loadLearnbook(getApplicationContext(), learnbookId);
        }

        @Override
        protected void onPostExecute(List<Book> books) {
            super.onPostExecute(books);
            if (books == null) {
                // The dialog closes this screen whatever the answer.
                new DownloadLearnbookDialog().show(LearnbookActivity.this, getSupportFragmentManager(), learnbookId);
                return;
            }

            int modified = 0;
            Cursor cursor = new DownloadManager(LearnbookActivity.this).getDownload(learnbookId);
            if (cursor.moveToFirst()) {
                modified = cursor.getInt(cursor.getColumnIndex("modified"));
            }
            cursor.close();

            LearnbookSectionedActivity.start(LearnbookActivity.this, learnbookId, modified, true);
            finish();
        }
    }
}
