/*
 * Checks that the three record types stored through MtiDao round-trip through DefaultDatabase:
 * cached responses per account and request, reading states with their sync flag, and quiz answers
 * per account, quiz and attempt. All DAO calls run inside TestSupport.offMainThread, so the
 * synchronous queries are made off the main thread.
 */
package ru.edu.velmetia.mtimobile.v2.database;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.edu.velmetia.mtimobile.TestSupport;
import ru.edu.velmetia.mtimobile.v2.database.entities.QuizAnswers;
import ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState;
import ru.edu.velmetia.mtimobile.v2.database.entities.ResponseCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DefaultDatabaseTest {

    @Test
    public void storesAndReadsBackEachEntity() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        MtiDao dao = DefaultDatabase.getInstance(context).mtiDao();
        TestSupport.offMainThread(() -> {
            ResponseCache cache = new ResponseCache();
            cache.setAccountId(7);
            cache.setRequest("https://server.example/news");
            cache.setResponse("{\"result\":[]}");
            dao.insertResponseCache(cache);
            assertEquals("{\"result\":[]}", dao.queryResponseSync(7, "https://server.example/news").getResponse());
            // Cached responses are scoped by account, so the same request under account 8 finds
            // nothing.
            assertNull(dao.queryResponseSync(8, "https://server.example/news"));

            ReadingState state = new ReadingState();
            state.setAccountId(7);
            state.setBookId(3);
            state.setBookChapterId(31);
            state.setStopReaderIndexPath("1/2");
            dao.insertReadingState(state);
            // A newly inserted reading state counts as not yet synced for its account.
            List<ReadingState> unsent = dao.queryNotSyncedReadingStateListSync(7);
            assertEquals(1, unsent.size());
            assertEquals("1/2", unsent.get(0).getStopReaderIndexPath());
            // Passing chapter id 31 for account 7 marks that state as synced, which empties the
            // not-synced list.
            dao.updateSyncOfReadingStateSync(7, new int[]{31});
            assertEquals(0, dao.queryNotSyncedReadingStateListSync(7).size());

            QuizAnswers answers = new QuizAnswers();
            answers.setAccountId(7);
            answers.setQuizId(5);
            answers.setAttemptId(11);
            answers.setJson("{\"answers\":[1]}");
            dao.insertQuizAnswers(answers);
            assertEquals("{\"answers\":[1]}", dao.queryQuizAnswersSync(7, 5, 11).getJson());
            // Deletion needs only attempt id 11. Afterwards the lookup by account, quiz and
            // attempt returns null.
            dao.deleteQuizAnswers(11);
            assertNull(dao.queryQuizAnswersSync(7, 5, 11));
        });
    }
}
