package ru.edu.velmetia.mtimobile.model.pojo.learnbook;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one module of a learnbook's contents. bookid 0 is a module with no book. The
 * chapters come from the local index of the module's book.
 */
public class Module {

    @SerializedName("bookid")
    @Expose
    private Integer bookid;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("pos")
    @Expose
    private Integer pos;
    @SerializedName("chapters")
    @Expose
    private List<Chapter> chapters = new ArrayList<Chapter>();
    @SerializedName("quizes")
    @Expose
    private List<Quize> quizes = new ArrayList<Quize>();

    public Integer getBookid() {
        return bookid;
    }

    public void setBookid(Integer bookid) {
        this.bookid = bookid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPos() {
        return pos;
    }

    public void setPos(Integer pos) {
        this.pos = pos;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public List<Quize> getQuizes() {
        return quizes;
    }

}
