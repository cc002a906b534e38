/*
 * Holds one action on a feed item, such as a comment, read from JSON through Gson field names or
 * built locally. getTime maps the server-side stamp onto the local clock.
 */
package com.jalrolix.mocha.database.model.onmedia;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.database.model.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class FeedAction implements Serializable {
    @SerializedName("row_id")
    private byte[] rowId;
    @SerializedName("stamp")
    private long timeStamp = 0;
    @SerializedName("status")
    private String comment = "";
    @SerializedName("current_time")
    private long timeServer = 0;
    @SerializedName("tags")
    private ArrayList<TagOnMedia> listTag = new ArrayList<>();

    @SerializedName("userInfo")
    private UserInfo userInfo;

    public FeedAction() {
    }

    /**
     * Creates a local action: a new UserInfo with only the msisdn set, the comment, timeBegin as
     * the stamp and timeRes as the server time.
     */
    public FeedAction(String userMsisdn, String comment, long timeBegin, long timeRes) {
        userInfo = new UserInfo();
        userInfo.setMsisdn(userMsisdn);
        timeStamp = timeBegin;
        this.comment = comment;
        timeServer = timeRes;
    }

    public String getComment() {
        return comment;
    }

    public ArrayList<TagOnMedia> getListTag() {
        return listTag;
    }

    public String getStringRowId() {
        // Arrays.toString gives the text "null" when rowId is null.
        return Arrays.toString(rowId);
    }

    public long getTime() {
        // Works out the item's age on the server and subtracts it from the local clock. With
        // timeServer 10000, timeStamp 4000 and a local now of 50000, the age is 6000 and the
        // result is 44000.
        return System.currentTimeMillis() - (timeServer - timeStamp);
    }

    public long getTimeServer() {
        return timeServer;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setListTag(ArrayList<TagOnMedia> listTag) {
        this.listTag = listTag;
    }
}
