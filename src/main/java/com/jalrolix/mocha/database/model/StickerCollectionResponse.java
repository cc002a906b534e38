/*
 * Gson shape of a sticker-collection reply: a result code, the list of collections, and storeInfo
 * with lists of deleted and disabled collection ids. Any key missing from the JSON leaves its
 * field null or 0.
 */
package com.jalrolix.mocha.database.model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class StickerCollectionResponse {

    @SerializedName("code")
    int code;

    @SerializedName("stickerCollection")
    ArrayList<StickerCollection> stickerCollection;

    @SerializedName("storeInfo")
    StoreInfo storeInfo;

    public int getCode() {
        return code;
    }

    public ArrayList<StickerCollection> getStickerCollection() {
        return stickerCollection;
    }

    public StoreInfo getStoreInfo() {
        return storeInfo;
    }

    /**
     * A non-static inner class, so each StoreInfo belongs to an enclosing response instance.
     */
    public class StoreInfo {

        @SerializedName("deletedCollections")
        ArrayList<Integer> deletedCollections;

        @SerializedName("disabledCollections")
        ArrayList<Integer> disabledCollections;

        public ArrayList<Integer> getDeletedCollections() {
            return deletedCollections;
        }

        public ArrayList<Integer> getDisabledCollections() {
            return disabledCollections;
        }
    }
}
