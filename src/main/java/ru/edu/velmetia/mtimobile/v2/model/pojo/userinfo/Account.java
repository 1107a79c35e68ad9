/*
 * Models the signed-in account: id, token, names, username, avatar image, profile fields and
 * learnbook ids. Unlike the read-only response models, it has a setter for every field, so the
 * object can be filled in or changed after parsing as well as read.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo.userinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of the signed-in user's account.
 */
public class Account {

    /**
     * Primitive, so an absent "id" reads as 0, not null.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("firstname")
    @Expose
    private String firstname;
    @SerializedName("lastname")
    @Expose
    private String lastname;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("image")
    @Expose
    private String image;
    /**
     * Both lists start empty, so a missing key leaves an empty list. The setters replace the list
     * reference, and the getters hand out the live list rather than a copy.
     */
    @SerializedName("info_fields")
    @Expose
    private List<InfoField> infoFields = new ArrayList<InfoField>();
    /**
     * Holds one boxed Integer per entry of the "user_learnbooks" array.
     */
    @SerializedName("user_learnbooks")
    @Expose
    private List<Integer> userLearnbooks = new ArrayList<Integer>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<InfoField> getInfoFields() {
        return infoFields;
    }

    public void setInfoFields(List<InfoField> infoFields) {
        this.infoFields = infoFields;
    }

    public List<Integer> getUserLearnbooks() {
        return userLearnbooks;
    }

    public void setUserLearnbooks(List<Integer> userLearnbooks) {
        this.userLearnbooks = userLearnbooks;
    }

}
