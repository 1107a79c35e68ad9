/*
 * Holds one quiz attempt: its ids, name, finished flag and the lists of questions, images and
 * resources. setFinished is the only setter, so marking the attempt done is the one change this
 * model offers after parsing.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.quiz;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a quiz attempt. The same JSON is saved locally and sent back, with the user's
 * answers, when the attempt is finished.
 */
public class Result {

    @SerializedName("quizid")
    @Expose
    private Integer quizid;
    @SerializedName("attemptid")
    @Expose
    private Integer attemptid;
    @SerializedName("quizname")
    @Expose
    private String quizname;
    /**
     * Boxed, so it stays null until it is set or read from the response.
     */
    @SerializedName("finished")
    @Expose
    private Boolean finished;
    /**
     * Gson builds this class through its no-arg constructor, so these initializers leave an empty
     * list when a key is missing. The getters return the live lists, so edits made by callers
     * change this object.
     */
    @SerializedName("questions")
    @Expose
    private List<Question> questions = new ArrayList<Question>();
    @SerializedName("images")
    @Expose
    private List<String> images = new ArrayList<String>();
    @SerializedName("resources")
    @Expose
    private List<Resource> resources = new ArrayList<Resource>();

    public Integer getQuizid() {
        return quizid;
    }

    public Integer getAttemptid() {
        return attemptid;
    }

    public String getQuizname() {
        return quizname;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public List<String> getImages() {
        return images;
    }

    public List<Resource> getResources() {
        return resources;
    }

}
