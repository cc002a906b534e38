/*
 * Describes one notification about a feed: the action, the acting user and their followers, the
 * target feed id and content, a stamp and an active flag, all mapped from JSON through Gson names.
 * The two byte-array ids are also given out as text.
 */
package com.jalrolix.mocha.database.model.onmedia;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.database.model.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class NotificationModel implements Serializable {
    public static final int FEED_NOT_SEEN = 0;
    public static final int FEED_SEEN = 1;
    @SerializedName("action_type")
    private FeedModelOnMedia.ActionLogApp actionType = FeedModelOnMedia.ActionLogApp.UNKNOW;
    @SerializedName("msisdn")
    private String msisdn = "";
    @SerializedName("userInfo")
    private UserInfo userInfo;
    /**
     * Starts as an empty list, so the getter returns a list even when "users_follow" is absent.
     */
    @SerializedName("users_follow")
    private ArrayList<UserInfo> userFollow = new ArrayList<>();
    @SerializedName("row_id")
    private byte[] rowId;
    @SerializedName("stamp")
    private long time;
    @SerializedName("feed_id")
    private byte[] feedId;
    @SerializedName("content")
    private FeedContent content;
    @SerializedName("isActive")
    private int isActive;

    public FeedModelOnMedia.ActionLogApp getActionType() {
        return actionType;
    }

    /**
     * getActive and getIsActive return the same field, which setActive writes.
     */
    public int getActive() {
        return isActive;
    }

    public FeedContent getContent() {
        return content;
    }

    public byte[] getFeedId() {
        return feedId;
    }

    public int getIsActive() {
        return isActive;
    }

    public String getMsisdn() {
        return msisdn;
    }

    /**
     * Returns "" when feedId is null or empty, otherwise Arrays.toString, so bytes {3, 4} give
     * "[3, 4]"; getStringRowId below does the same for rowId.
     */
    public String getStringFeedId() {
        String stringFeedId = "";
        if (feedId != null && feedId.length != 0) {
            stringFeedId = Arrays.toString(feedId);
        }
        return stringFeedId;
    }

    public String getStringRowId() {
        String stringRowId = "";
        if (rowId != null && rowId.length != 0) {
            stringRowId = Arrays.toString(rowId);
        }
        return stringRowId;
    }

    public long getTime() {
        return time;
    }

    public ArrayList<UserInfo> getUserFollow() {
        return userFollow;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setActive(int active) {
        isActive = active;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
