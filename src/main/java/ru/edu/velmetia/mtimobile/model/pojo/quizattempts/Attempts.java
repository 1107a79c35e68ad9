/*
 * Wraps the list of attempts found under the JSON key result.
 */
package ru.edu.velmetia.mtimobile.model.pojo.quizattempts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Attempts {

    @Expose
    @SerializedName("result")
    private List<Attempt> result = new ArrayList<Attempt>();

    /**
     * Gson binds the field, not this getter name, so renaming accessors does not affect parsing.
     */
    public List<Attempt> getAttempts() {
        return result;
    }

    public void setAttempts(List<Attempt> result) {
        this.result = result;
    }
}
