/*
 * Represents one feed entry: the posting user, their status text, the FeedContent item, the action
 * that produced it, tags, comments and like/share flags, all mapped from JSON by Gson field names.
 * Entries sort newest first by stamp. Equality and hashing use only the content URL, so sorting
 * and de-duplication go by different keys.
 */
package com.jalrolix.mocha.database.model.onmedia;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.database.model.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class FeedModelOnMedia implements Serializable, Comparable<FeedModelOnMedia> {

    private static final String TAG = FeedModelOnMedia.class.getSimpleName();
    /**
     * Action kinds read from upper-case strings in "action_type"; UNKNOW has no JSON name and is
     * the value actionType starts with.
     */
    public enum ActionLogApp {
        @SerializedName(value = "LIKE")
        LIKE,
        @SerializedName(value = "UNLIKE")
        UNLIKE,
        @SerializedName(value = "SHARE")
        SHARE,
        @SerializedName(value = "COMMENT")
        COMMENT,
        @SerializedName(value = "POST")
        POST,
        @SerializedName(value = "EDIT")
        EDIT,
        @SerializedName(value = "DELETE")
        DELETE,
        UNKNOW
    }
    @SerializedName("userInfo")
    private UserInfo userInfo;

    @SerializedName("status")
    private String userStatus = "";
    @SerializedName("content")
    private FeedContent feedContent;
    @SerializedName("stamp")
    private long timeStamp;
    @SerializedName("row_id")
    private byte[] rowId;
    /**
     * Starts as UNKNOW, so an entry read without "action_type" still has a value.
     */
    @SerializedName("action_type")
    private ActionLogApp actionType = ActionLogApp.UNKNOW;
    @SerializedName("tags")
    private ArrayList<TagOnMedia> listTag = new ArrayList<>();
    @SerializedName("lstComment")
    private ArrayList<FeedAction> listComment;

    @SerializedName("current_time")
    private long timeServer;
    @SerializedName("isLike")
    private int isLike;
    @SerializedName("isShare")
    private int isShare;

    /**
     * Compares the other stamp against this one, which reverses the natural order. With this stamp
     * 5 and the other 9 the result is 1, so sorting puts larger, newer stamps first.
     */
    @Override
    public int compareTo(FeedModelOnMedia o) {
        return Long.valueOf(o.getTimeStamp()).compareTo(timeStamp);
    }

    /**
     * Needs the exact class, so instances of a subclass never count as equal, and then compares
     * content URLs. Both entries need a non-null FeedContent, and this entry's URL must not be
     * null.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        Class<?> objClass = obj.getClass();
        if (FeedModelOnMedia.class != objClass) {
            return false;
        }
        String objUrl = ((FeedModelOnMedia) obj).getFeedContent().getUrl();
        return feedContent.getUrl().equals(objUrl);
    }

    public ActionLogApp getActionType() {
        return actionType;
    }

    public FeedContent getFeedContent() {
        return feedContent;
    }

    public int getIsLike() {

        return isLike;
    }

    public int getIsShare() {
        return isShare;
    }

    public ArrayList<FeedAction> getListComment() {
        return listComment;
    }

    public ArrayList<TagOnMedia> getListTag() {
        return listTag;
    }

    public byte[] getRowId() {
        return rowId;
    }

    /**
     * Returns "" for a null or empty rowId, otherwise the Arrays.toString form.
     */
    public String getStringRowId() {
        String stringRowId = "";
        if (rowId != null && rowId.length != 0) {
            stringRowId = Arrays.toString(rowId);
        }
        return stringRowId;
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

    public String getUserStatus() {
        return userStatus;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((feedContent.getUrl() == null) ? 0 : feedContent.getUrl().hashCode());
        return result;
    }

    public void setActionType(ActionLogApp actionType) {
        this.actionType = actionType;
    }

    public void setFeedContent(FeedContent feedContent) {
        this.feedContent = feedContent;
    }

    public void setIsLike(int isLike) {
        this.isLike = isLike;
    }

    public void setIsShare(int isShare) {
        this.isShare = isShare;
    }

    public void setListTag(ArrayList<TagOnMedia> listTag) {
        this.listTag = listTag;
    }



    public void setRowId(byte[] rowId) {
        this.rowId = rowId;
    }

    public void setTimeServer(long timeServer) {
        this.timeServer = timeServer;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    @Override
    public String toString() {
        // Calls feedContent.toString directly, so feedContent must be set; userInfo goes through
        // string concatenation and may be null.
        return "FeedModelOnMedia{" +
                "userInfo=" + userInfo +
                ", userStatus='" + userStatus + '\'' +
                ", feedContent=" + feedContent.toString() +
                ", actionType=" + actionType +
                ", isLike=" + isLike +
                ", isShare=" + isShare +
                '}';
    }
}
