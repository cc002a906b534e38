/*
 * Holds one sticker's ids, media paths and download flags, filled either from JSON or through
 * setters. Several getter and setter pairs are aliases over one field: itemId is also the sticker
 * id, and voicePath is also the audio and sound path. downloadImage is also the image-downloaded
 * flag, downloadVoice the audio-downloaded flag, and recentTime the last-used time. The
 * two-argument parse runs the one-argument parse first, then builds the local file paths from the
 * order it produced.
 */
package com.jalrolix.mocha.database.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One sticker of a collection (table sticker_table), also used for a recently used sticker
 * (table sticker_recent_table). The sticker's number inside its collection is its item id.
 */
public class StickerItem implements Serializable {
    private long id;
    /**
     * The sticker's number within its collection; it is also exposed as the sticker id and used as
     * the fallback order.
     */
    private int itemId;
    private int collectionId;
    private String type;
    private String imagePath;
    private String voicePath;
    private boolean downloadImage;
    private boolean downloadVoice;
    private long recentTime;
    /**
     * Set here rather than left at 0, so a fresh object reads as having no row.
     */
    private long localId = -1;
    private int order;
    private String imageName;
    private String thumbName;
    private String thumbPath;
    private boolean thumbDownloaded;
    private String gifUrl;
    private String gifPath;

    public StickerItem() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getStickerId() {
        return itemId;
    }

    public void setStickerId(int stickerId) {
        this.itemId = stickerId;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** The sticker's sound file; stored as voice_path. */
    public String getVoicePath() {
        return voicePath;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    public String getAudioPath() {
        return voicePath;
    }

    public void setAudioPath(String audioPath) {
        this.voicePath = audioPath;
    }

    public String getSoundPath() {
        return voicePath;
    }

    public boolean isDownloadImage() {
        return downloadImage;
    }

    public void setDownloadImage(boolean downloadImage) {
        this.downloadImage = downloadImage;
    }

    public boolean isImageDownloaded() {
        return downloadImage;
    }

    public void setImageDownloaded(boolean imageDownloaded) {
        this.downloadImage = imageDownloaded;
    }

    public boolean isDownloadVoice() {
        return downloadVoice;
    }

    public void setDownloadVoice(boolean downloadVoice) {
        this.downloadVoice = downloadVoice;
    }

    public boolean isAudioDownloaded() {
        return downloadVoice;
    }

    public void setAudioDownloaded(boolean audioDownloaded) {
        this.downloadVoice = audioDownloaded;
    }

    /** The image is on the device. */
    public boolean isDownloaded() {
        return downloadImage;
    }

    public long getRecentTime() {
        return recentTime;
    }

    public void setRecentTime(long recentTime) {
        this.recentTime = recentTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.recentTime = lastUsedTime;
    }

    /** Row id of the recent-sticker row, -1 while it has none. */
    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public int getOrder() {
        return order;
    }

    public String getImageName() {
        return imageName;
    }

    public String getThumbName() {
        return thumbName;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setThumbDownloaded(boolean thumbDownloaded) {
        this.thumbDownloaded = thumbDownloaded;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public void setGifUrl(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    public String getGifPath() {
        return gifPath;
    }

    public void setGifPath(String gifPath) {
        this.gifPath = gifPath;
    }

    /**
     * One sticker of a message or of the sticker service: stickerId (or id), collectionId, order,
     * type, image, thumb and gif.
     */
    public void parseFromJson(JSONObject object) {
        // A "stickerId" key wins over "id". When both are missing the current itemId is kept, so a
        // repeated parse only overwrites what the JSON holds.
        itemId = object.optInt("stickerId", object.optInt("id", itemId));
        collectionId = object.optInt("collectionId", collectionId);
        // A missing "order" falls back to the itemId just parsed, not to the old order:
        // {"stickerId":5} gives order 5.
        order = object.optInt("order", itemId);
        // The string fields keep their old value when their key is absent.
        type = object.optString("type", type);
        imageName = object.optString("image", imageName);
        thumbName = object.optString("thumb", thumbName);
        gifUrl = object.optString("gif", gifUrl);
    }

    /**
     * One sticker of a collection's info.json; its files lie in the collection folder path, named
     * by the sticker's order (order.png, order.mp3).
     */
    public void parseFromJson(JSONObject object, int collectionId, String path) {
        parseFromJson(object);
        // Overrides any collectionId the JSON carried, so the id always matches the folder the
        // paths below are built in.
        this.collectionId = collectionId;
        // With a null path the image and voice paths stay as they were.
        if (path != null) {
            // Adds a slash only when missing: "stickers/3" and "stickers/3/" both give
            // "stickers/3/7.png" for order 7.
            String base = path.endsWith("/") ? path : path + "/";
            imagePath = base + order + ".png";
            voicePath = base + order + ".mp3";
        }
    }

    @Override
    public String toString() {
        // Lists the ids and paths only; order, names, gif fields and download flags are left out.
        return "StickerItem{id=" + id + ", itemId=" + itemId + ", collectionId=" + collectionId
                + ", type=" + type + ", imagePath=" + imagePath + ", voicePath=" + voicePath + "}";
    }
}
