/*
 * Gson-mapped result of a feed action request: server time, like flag and total, the comments
 * under "listComment", the users under "actioners" and the users under "userLike". It extends
 * AbsResultData to carry the common result fields, and setData lets callers replace the parsed
 * comment list.
 */
package com.jalrolix.mocha.database.model.onmedia;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.restful.AbsResultData;

import java.io.Serializable;
import java.util.ArrayList;

public class RestAllFeedAction extends AbsResultData implements Serializable {
    @SerializedName("ads_image_url")
    private String adsImageUrl;
    @SerializedName("ads_url")
    private String adsUrl;

    @SerializedName("timeserver")
    private long currentTimeServer;
    /**
     * Kept as an int exactly as the server sends it, not converted to a boolean.
     */
    @SerializedName("isLike")
    private int isLike;
    @SerializedName("total")
    private long totalLike;

    @SerializedName("listComment")
    private ArrayList<FeedAction> data;
    /**
     * Both user lists start empty, so their getters give an empty list rather than null when the
     * key is absent from the JSON. data has no such default and can be null.
     */
    @SerializedName("actioners")
    private ArrayList<UserInfo> userLikes = new ArrayList<>();
    @SerializedName("userLike")
    private ArrayList<UserInfo> userLikesInComment = new ArrayList<>();


    public String getAdsImageUrl() {
        return adsImageUrl;
    }

    public String getAdsUrl() {
        return adsUrl;
    }

    public long getCurrentTimeServer() {
        return currentTimeServer;
    }

    public ArrayList<FeedAction> getData() {
        return data;
    }

    public int getIsLike() {
        return isLike;
    }

    public long getTotalLike() {
        return totalLike;
    }

    public ArrayList<UserInfo> getUserLikes() {
        return userLikes;
    }

    public ArrayList<UserInfo> getUserLikesInComment() {
        return userLikesInComment;
    }

    public void setData(ArrayList<FeedAction> data) {
        this.data = data;
    }
}
