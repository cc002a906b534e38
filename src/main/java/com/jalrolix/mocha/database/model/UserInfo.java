/*
 * Holds a feed user's id, number, name, avatar, type and app state, filled by Gson from the
 * annotated keys or built from a number and a name. getNameUser and getImage are extra names for
 * name and avatar.
 */
package com.jalrolix.mocha.database.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user of a feed item, comment or notification ("userInfo" in the feed server's JSON).
 * user_type 0 is a person, 2 an official account; stateMocha 1 means the user is on the app.
 */
public class UserInfo implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("msisdn")
    private String msisdn;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("user_type")
    private int user_type;
    @SerializedName("stateMocha")
    private int stateMocha;

    public UserInfo() {
    }

    /**
     * Leaves id and avatar null and user_type and stateMocha at 0, so such a user reads as a
     * person not on the app.
     */
    public UserInfo(String msisdn, String name) {
        this.msisdn = msisdn;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getName() {
        return name;
    }

    public String getNameUser() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getImage() {
        return avatar;
    }

    public int getUser_type() {
        return user_type;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public void setStateMocha(int stateMocha) {
        this.stateMocha = stateMocha;
    }

    public boolean isUserMocha() {
        // Any value other than 1, including the default 0 when the key is missing, reads as not on
        // the app.
        return stateMocha == 1;
    }

    @Override
    public String toString() {
        return "UserInfo{msisdn=" + msisdn + ", name=" + name + ", user_type=" + user_type + "}";
    }
}
