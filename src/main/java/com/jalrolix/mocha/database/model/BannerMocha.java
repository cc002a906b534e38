/*
 * A Gson model of a banner: each field is filled from the JSON key named in its SerializedName,
 * and keys absent from the JSON leave null or 0. With only getters, the object is not changed
 * after parsing.
 */
package com.jalrolix.mocha.database.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A banner shown at the top of the thread list (from the app's config JSON): title, description,
 * icon, the link or command run on a click, and its type.
 */
public class BannerMocha implements Serializable {
    @SerializedName("title")
    private String title;
    @SerializedName("desc")
    private String desc;
    @SerializedName("icon")
    private String icon;
    @SerializedName("link")
    private String link;
    @SerializedName("type")
    private int type;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }

    public int getType() {
        return type;
    }
}
