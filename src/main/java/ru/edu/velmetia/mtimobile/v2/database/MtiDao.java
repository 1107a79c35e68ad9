/*
 * Declares data access for quiz answers, reading status and response-cache rows; Room supplies the
 * abstract queries and inserts. The save and remove helpers run their work on an AsyncTask and
 * return at once, so callers never touch the database on their own thread. Methods ending in Sync
 * block the calling thread until the query finishes.
 */
package ru.edu.velmetia.mtimobile.v2.database;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.os.AsyncTask;

import java.util.List;

import ru.edu.velmetia.mtimobile.v2.database.entities.QuizAnswers;
import ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState;
import ru.edu.velmetia.mtimobile.v2.database.entities.ResponseCache;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

@Dao
public abstract class MtiDao {
    /**
     * REPLACE removes any row with the same primary key and inserts the new one, so an entity
     * carrying an existing id overwrites that row. An id of zero lets autoincrement assign a new
     * id.
     */
    @Insert(onConflict = REPLACE)
    public abstract void insertQuizAnswers(QuizAnswers newAnswers);

    /**
     * Fire-and-forget: the Boolean result is never observed, so the caller gets no signal when the
     * write lands.
     */
    public void saveQuizAnswers(final QuizAnswers quizAnswers) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The lookup on account, quiz and attempt finds a previous save, and copying its
                // id makes the REPLACE insert overwrite that row rather than add a second one.
                // Example: answers saved twice for account 7, quiz 3, attempt 1 leave one row
                // holding the later JSON.
                QuizAnswers answers = queryQuizAnswersSync(quizAnswers.getAccountId(), quizAnswers.getQuizId(), quizAnswers.getAttemptId());
                if (answers != null) {
                    quizAnswers.setId(answers.getId());
                }
                insertQuizAnswers(quizAnswers);
                return true;
            }
        }.execute();
    }

    @Insert(onConflict = REPLACE)
    public abstract void insertReadingState(ReadingState readingState);

    public void saveReadingState(final ReadingState readingState) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Reading state uses the same upsert, keyed on account and chapter. Book id plays
                // no part in the match.
                ReadingState state = queryReadingStateByBookChapterSync(readingState.getAccountId(), readingState.getBookChapterId());
                if (state != null) {
                    readingState.setId(state.getId());
                }
                insertReadingState(readingState);
                return true;
            }
        }.execute();
    }

    /**
     * Sets sync_status to 1, the counterpart of queryNotSyncedReadingStateListSync, which selects
     * rows with 0. It returns the number of rows changed: for example 2 for chapters {10, 11} when
     * both are stored for the account. An empty array matches no rows.
     */
    @Query("UPDATE mti_reading_status SET sync_status = 1 WHERE account_id = :accountId AND book_chapter_id IN (:bookChapterIds)")
    public abstract int updateSyncOfReadingStateSync(int accountId, int[] bookChapterIds);

    /**
     * This LiveData variant re-queries whenever mti_quizes_answers changes and yields null while
     * no matching row exists.
     */
    @Query("SELECT * FROM mti_quizes_answers WHERE account_id = :accountId AND quiz_id = :quizId AND attempt_id = :attemptId")
    public abstract LiveData<QuizAnswers> queryQuizAnswers(int accountId, int quizId, int attemptId);

    @Query("SELECT * FROM mti_quizes_answers WHERE account_id = :accountId AND quiz_id = :quizId AND attempt_id = :attemptId")
    public abstract QuizAnswers queryQuizAnswersSync(int accountId, int quizId, int attemptId);

    @Query("SELECT * FROM mti_reading_status WHERE account_id = :accountId AND book_id = :bookId")
    public abstract List<ReadingState> queryReadingStateListByBookSync(int accountId, int bookId);

    @Query("SELECT * FROM mti_reading_status WHERE account_id = :accountId AND sync_status = 0")
    public abstract List<ReadingState> queryNotSyncedReadingStateListSync(int accountId);

    @Query("SELECT * FROM mti_reading_status WHERE account_id = :accountId AND book_chapter_id = :bookChapterId")
    public abstract ReadingState queryReadingStateByBookChapterSync(int accountId, int bookChapterId);

    @Insert(onConflict = REPLACE)
    public abstract void insertResponseCache(ResponseCache responseCache);

    /**
     * Looks up the cache by exact request text for the account and returns null on a miss.
     */
    @Query("SELECT * FROM mti_links_responses WHERE account_id = :accountId AND request = :request")
    public abstract ResponseCache queryResponseSync(long accountId, String request);

    /**
     * Deletes by attempt id alone, so rows for every account and quiz sharing that attempt id go.
     */
    @Query("DELETE FROM mti_quizes_answers WHERE attempt_id = :attemptId")
    public abstract void deleteQuizAnswers(int attemptId);

    /**
     * Runs the delete on a background AsyncTask and returns at once, with no completion signal to
     * the caller.
     */
    public void removeQuizAnswers(final int attemptId) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                deleteQuizAnswers(attemptId);
                return true;
            }
        }.execute();
    }
}
