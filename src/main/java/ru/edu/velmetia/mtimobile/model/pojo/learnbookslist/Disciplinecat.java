package ru.edu.velmetia.mtimobile.model.pojo.learnbookslist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one discipline category of the learnbooks list.
 */
public class Disciplinecat {

    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("weight")
    private Integer weight;

}
