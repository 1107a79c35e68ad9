package ru.edu.velmetia.mtimobile.v2.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * An attempt's answers kept on the device; json is the Gson form of v2.model.pojo.quiz.Result.
 */
@Entity(tableName = "mti_quizes_answers")
public class QuizAnswers {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private int id;

    @ColumnInfo(name = "account_id")
    private int accountId;

    @ColumnInfo(name = "quiz_id")
    private int quizId;

    @ColumnInfo(name = "attempt_id")
    private int attemptId;

    @ColumnInfo(name = "json")
    private String json;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getQuizId() {
        return quizId;
    }

    public void setQuizId(int quizId) {
        this.quizId = quizId;
    }

    public int getAttemptId() {
        return attemptId;
    }

    public void setAttemptId(int attemptId) {
        this.attemptId = attemptId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
