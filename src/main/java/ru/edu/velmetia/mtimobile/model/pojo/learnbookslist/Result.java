/*
 * Wraps the learnbook list payload, mapping the JSON keys learnbooks and disciplinecats onto two
 * lists that Gson fills.
 */
package ru.edu.velmetia.mtimobile.model.pojo.learnbookslist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Result {

    /**
     * Both lists start as null, so when the JSON lacks a key the getter returns null, not an empty
     * list; check before iterating.
     */
    @Expose
    @SerializedName("learnbooks")
    private List<Learnbook> learnbooks = null;
    @Expose
    @SerializedName("disciplinecats")
    private List<Disciplinecat> disciplinecats = null;

    public List<Learnbook> getLearnbooks() {
        return learnbooks;
    }

    public void setLearnbooks(List<Learnbook> learnbooks) {
        this.learnbooks = learnbooks;
    }

    public List<Disciplinecat> getDisciplinecats() {
        return disciplinecats;
    }

    public void setDisciplinecats(List<Disciplinecat> disciplinecats) {
        this.disciplinecats = disciplinecats;
    }

}
