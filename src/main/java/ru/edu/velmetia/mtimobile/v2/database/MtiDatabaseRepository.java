package ru.edu.velmetia.mtimobile.v2.database;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import ru.edu.velmetia.mtimobile.v2.arch.DataHolder;
import ru.edu.velmetia.mtimobile.v2.arch.DatabaseBoundResource;
import ru.edu.velmetia.mtimobile.v2.database.entities.QuizAnswers;

/**
 * Репозиторий для работы с базой данных
 */
public class MtiDatabaseRepository {

    private DefaultDatabase defaultDatabase;

    /**
     * Process-wide single instance, created on first use.
     */
    private static MtiDatabaseRepository instance;

    private MtiDatabaseRepository(Context applicationContext) {
        this.defaultDatabase = DefaultDatabase.getInstance(applicationContext);
    }

    /**
     * Synchronized so concurrent first calls build only one instance. Only the context from the
     * first call is used; later contexts are ignored.
     */
    public static synchronized MtiDatabaseRepository getInstance(Context context) {
        if (instance == null)
            instance = new MtiDatabaseRepository(context);
        return instance;
    }

    /**
     * @param accountId id аккаунта
     * @param quizId    id теста
     * @param attemptId id попытки прохождения
     * @return Данные в формате json, возвращет LiveData, поэтому недоступно для использования в чистом виде!
     */
    public LiveData<DataHolder<QuizAnswers>> getQuizAnswers(final int accountId, final int quizId, final int attemptId) {
        // Wraps the DAO's LiveData query in a DatabaseBoundResource, so observers see each change
        // to the stored answers for this account, quiz and attempt.
        return new DatabaseBoundResource<QuizAnswers>() {

            @Override
            public LiveData<QuizAnswers> loadFromDb() {
                return defaultDatabase.mtiDao().queryQuizAnswers(accountId, quizId, attemptId);
            }
        }.getAsLiveData();
    }

    /**
     * Удаляет ответы попытки
     *
     * @param attemptId id попытки прохождения
     */
    public void deleteQuizAnswers(int attemptId) {
        // Deletes by attempt id alone, with no account or quiz filter.
        defaultDatabase.mtiDao().removeQuizAnswers(attemptId);
    }

    /**
     * Функция сохранения ответов на тест
     * @param accountId id аккаунта, котоый проходит тест
     * @param quizId id теста
     * @param attemptId id попытки прохожедния тестирования
     * @param jsonAnswers данные в формате json с ответами на тест
     */
    public void saveQuizAnswers(int accountId, int quizId, int attemptId, String jsonAnswers) {
        // The entity is built without an id; only the account, quiz, attempt and json fields are
        // set here.
        QuizAnswers quizAnswers = new QuizAnswers();
        quizAnswers.setAccountId(accountId);
        quizAnswers.setQuizId(quizId);
        quizAnswers.setAttemptId(attemptId);
        quizAnswers.setJson(jsonAnswers);

        defaultDatabase.mtiDao().saveQuizAnswers(quizAnswers);
    }
}
