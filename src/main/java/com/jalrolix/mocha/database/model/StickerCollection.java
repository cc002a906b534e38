/*
 * Describes one sticker collection: server metadata that Gson fills through the @SerializedName
 * keys or that setDataFromJsonObject fills, a store entry that setStickerStoreFromJsonObject
 * fills, and local state such as the download flags, sticky time and local row id. Identity rests
 * on serverId alone, which equals and hashCode both use. isUpdateCollection decides whether the
 * local copy is behind by comparing lastLocalUpdate with lastServerUpdate, unless collectionState
 * is -1.
 */
package com.jalrolix.mocha.database.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * StickerItem Collection
 */
public class StickerCollection implements Serializable {

    /**
     * Local flags with no JSON key; they start false and change only through their setters.
     */
    private boolean isDownloading = false;
    private boolean isNew;

    private long lastSticky = 0;

    /**
     * -1 makes isUpdateCollection return false whatever the timestamps say; any other value leaves
     * the decision to the timestamp check.
     */
    private int collectionState;

    public int getCollectionState() {
        return collectionState;
    }

    public void setCollectionState(int collectionState) {
        this.collectionState = collectionState;
    }

    @SerializedName("order")
    private int order;
    /**
     * JSON "modifyDate" lands in lastInfoUpdate, while "modifyItem" below lands in
     * lastServerUpdate, the value that isUpdateCollection compares.
     */
    @SerializedName("modifyDate")
    private long lastInfoUpdate;
    @SerializedName("modifyItem")
    private long lastServerUpdate;
    /**
     * No JSON key here; this is the local side of the isUpdateCollection comparison, set through
     * setLastLocalUpdate.
     */
    private long lastLocalUpdate;
    @SerializedName("collectionName")
    private String collectionName;
    @SerializedName("numberSticker")
    private int numberSticker;
    @SerializedName("collectionAvatar")
    private String collectionIconPath;
    @SerializedName("type")
    private int collectionType;
    @SerializedName("collectionPreview")
    private String collectionPreviewPath;
    /**
     * JSON "collectionId"; the sole basis of equals and hashCode.
     */
    @SerializedName("collectionId")
    private int serverId;
    private long localId;
    @SerializedName("prefix")
    private String collectionPrefix;
    /**
     * Ints rather than booleans: "general" and "tick" arrive as numbers, and isDefault() and
     * isSticky() return them unchanged.
     */
    @SerializedName("general")
    private int isDefault;
    private boolean isDownloaded;
    @SerializedName("tick")
    private int isSticky;
    /**
     * Set true only by setStickerStoreFromJsonObject.
     */
    private boolean isStickerStore;

    public StickerCollection() {
    }

    /**
     * serverId stays 0, so collections built this way are equal to one another until one gets an
     * id.
     */
    public StickerCollection(String collectionName, int numberOfSticker) {
        this.collectionName = collectionName;
        this.numberSticker = numberOfSticker;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (StickerCollection.class != o.getClass()) return false;
        // getServerId returns an int, widened to long for the comparison.
        long oId = ((StickerCollection) o).getServerId();
        return this.serverId == oId;
    }

    public String getCollectionIconPath() {
        return collectionIconPath;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getCollectionPrefix() {
        return collectionPrefix;
    }

    public String getCollectionPreviewPath() {
        return collectionPreviewPath;
    }

    public int getCollectionType() {
        return collectionType;
    }

    public long getLastInfoUpdate() {
        return lastInfoUpdate;
    }

    public long getLastLocalUpdate() {
        return lastLocalUpdate;
    }

    public long getLastServerUpdate() {
        return lastServerUpdate;
    }

    public long getLastSticky() {
        return lastSticky;
    }

    public long getLocalId() {
        return localId;
    }

    public int getNumberSticker() {
        return numberSticker;
    }

    public int getOrder() {
        return order;
    }

    public int getServerId() {
        return serverId;
    }

    @Override
    public int hashCode() {
        // Returns serverId itself, consistent with equals.
        return serverId;
    }

    public int isDefault() {
        return isDefault;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isStickerStore() {
        return isStickerStore;
    }

    public int isSticky() {
        return isSticky;
    }

    public boolean isUpdateCollection() {
        // E.g. local 100 and server 200 give true, 200 and 200 give false, and state -1 gives
        // false even for 100 and 200.
        return collectionState == -1 ? false : (lastLocalUpdate < lastServerUpdate);
    }

    public void setCollectionIconPath(String collectionIconPath) {
        this.collectionIconPath = collectionIconPath;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public void setCollectionPrefix(String collectionPrefix) {
        this.collectionPrefix = collectionPrefix;
    }

    public void setCollectionPreviewPath(String collectionPreviewPath) {
        this.collectionPreviewPath = collectionPreviewPath;
    }

    public void setCollectionType(int collectionType) {
        this.collectionType = collectionType;
    }

    /**
     * Reads six keys with org.json's get methods, which throw JSONException on a missing key;
     * fields assigned before that key keep their new values, and order, timestamps, prefix and
     * flags are left as they were.
     */
    public void setDataFromJsonObject(JSONObject jsonObject) throws JSONException {
        this.serverId = jsonObject.getInt("collectionId");
        this.collectionName = jsonObject.getString("collectionName");
        this.numberSticker = jsonObject.getInt("numberSticker");
        this.collectionIconPath = jsonObject.getString("collectionAvatar");
        this.collectionType = jsonObject.getInt("type");
        this.collectionPreviewPath = jsonObject.getString("collectionPreview");
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public void setIsDefault(int aDefault) {
        isDefault = aDefault;
    }

    public void setIsDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public void setIsNew(boolean aNew) {
        isNew = aNew;
    }

    public void setIsSticky(int sticky) {
        isSticky = sticky;
    }

    public void setLastInfoUpdate(long lastInfoUpdate) {
        this.lastInfoUpdate = lastInfoUpdate;
    }

    public void setLastLocalUpdate(long lastLocalUpdate) {
        this.lastLocalUpdate = lastLocalUpdate;
    }

    public void setLastServerUpdate(long lastServerUpdate) {
        this.lastServerUpdate = lastServerUpdate;
    }

    public void setLastSticky(long lastSticky) {
        this.lastSticky = lastSticky;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setNumberSticker(int numberSticker) {
        this.numberSticker = numberSticker;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    /**
     * Marks the entry as a store item and takes its name and count from "storeName" and
     * "storeNumber"; serverId and the other fields stay as they were.
     */
    public void setStickerStoreFromJsonObject(JSONObject itemJson) throws JSONException {
        this.collectionName = itemJson.getString("storeName");
        this.numberSticker = itemJson.getInt("storeNumber");
        this.isStickerStore = true;
    }

    @Override
    public String toString() {
        // Multi-line dump of ids, name, count, type, flags and timestamps for logging.
        StringBuilder builder = new StringBuilder();
        builder.append("StickerCollection: \n");
        builder.append(" localId: ").append(localId).append("\n");
        builder.append(" serverId: ").append(serverId).append(" \n");
        builder.append(" collectionName: ").append(collectionName).append("\n");
        builder.append(" numberSticker: ").append(numberSticker).append("\n");
        builder.append(" collectionAvatar").append(collectionIconPath).append("\n");
        builder.append(" type: ").append(collectionType).append("\n");
        builder.append(" isDownload: ").append(isDownloaded).append("\n");
        builder.append(" isDefault: ").append(isDefault).append(" \n");
        builder.append(" lastLocalUpdate: ").append(lastLocalUpdate);
        builder.append(" \n collectionPrefix: ").append(collectionPrefix);
        builder.append(" \n isSticky: ").append(isSticky);
        builder.append(" \n lastInfoUpdate ").append(lastInfoUpdate);
        return builder.toString();
    }
}
