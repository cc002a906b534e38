/*
 * Carries the content of one feed item, mapped from JSON keys by the Gson names on its fields.
 * Empty strings and zero counts stand when a key is absent. getMediaMode turns a song or album
 * item into a MediaModel, and the count setters let the like, share and comment totals change
 * after loading.
 */
package com.jalrolix.mocha.database.model.onmedia;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.database.model.MediaModel;

import java.io.Serializable;

public class FeedContent implements Serializable {


    /**
     * Known itemType values; of these, only ITEM_TYPE_SONG and ITEM_TYPE_ALBUM are checked in this
     * class.
     */
    public static final String ITEM_TYPE_ALBUM = "album";
    public static final String ITEM_TYPE_IMAGE = "image";
    public static final String ITEM_TYPE_VIDEO = "video";
    public static final String ITEM_TYPE_NEWS = "news";
    public static final String ITEM_TYPE_AUDIO = "audio";
    public static final String ITEM_TYPE_TOTAL = "total";
    public static final String ITEM_TYPE_SONG = "song";

    @SerializedName("id")
    private String[] id;
    @SerializedName("item_type")
    private String itemType = "";
    @SerializedName("item_id")
    private String itemId = "";

    @SerializedName("description")
    private String description = "";
    @SerializedName("singer")
    private String singer = "";
    @SerializedName("img_url")
    private String imageUrl = "";
    @SerializedName("media_url")
    private String mediaUrl = "";
    @SerializedName("album_url")
    private String albumUrl = "";

    @SerializedName("create_at")
    private String createAt = "";
    /**
     * The page URL; FeedModelOnMedia bases equals and hashCode on it, so two feed entries with the
     * same url count as one.
     */
    @SerializedName("url")
    private String url = "";
    @SerializedName("site")
    private String site = "";

    @SerializedName("item_name")
    private String itemName = "";
    /**
     * Totals read from "like", "share" and "comment"; they start at 0 and can be overwritten
     * through the setters.
     */
    @SerializedName("like")
    private long countLike = 0;
    @SerializedName("share")
    private long countShare = 0;
    @SerializedName("comment")
    private long countComment = 0;
    @SerializedName("open_link")
    private String openLink = "";
    @SerializedName("background_url")
    private String backgroundUrl = "";

    public String getAlbumUrl() {
        return albumUrl;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public long getCountComment() {
        return countComment;
    }

    public long getCountLike() {
        return countLike;
    }

    public long getCountShare() {
        return countShare;
    }

    public String getCreateAt() {
        return createAt;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemType() {
        return itemType;
    }

    /**
     * Copies the media URL, singer, url and name into a new MediaModel and parses itemId as its
     * id. itemId must be a decimal number: the default "" or "abc" makes Long.valueOf throw
     * NumberFormatException. The type becomes 1 for "song" and 2 for "album", and no type is set
     * for any other item type.
     */
    public MediaModel getMediaMode() {
        MediaModel mediaModel = new MediaModel();
        mediaModel.setMedia_url(mediaUrl);
        mediaModel.setSinger(singer);
        mediaModel.setUrl(getUrl());
        mediaModel.setName(itemName);
        mediaModel.setId(Long.valueOf(itemId));
        if (itemType.equals(ITEM_TYPE_SONG)) {
            mediaModel.setType(1);
        } else if (itemType.equals(ITEM_TYPE_ALBUM)) {
            mediaModel.setType(2);
        }
        return mediaModel;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getOpenLink() {
        return openLink;
    }

    public String getSinger() {
        return singer;
    }

    public String getSite() {
        return site;
    }

    public String getUrl() {
        return url;
    }

    public void setCountComment(long countComment) {
        this.countComment = countComment;
    }

    public void setCountLike(long countLike) {
        this.countLike = countLike;
    }

    public void setCountShare(long countShare) {
        this.countShare = countShare;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Lists only the type, item id, image and page URLs, name and the three counts;
        // description, singer, media URL and the other links are left out of the text.
        return "FeedContent{" +
                "itemType='" + itemType + '\'' +
                ", itemId='" + itemId + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", url='" + url + '\'' +
                ", itemName='" + itemName + '\'' +
                ", countLike=" + countLike +
                ", countShare=" + countShare +
                ", countComment=" + countComment +
                '}';
    }
}
