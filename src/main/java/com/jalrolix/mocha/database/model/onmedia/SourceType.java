/*
 * Describes a content source: a name, an optional URL, a byte-array row id and an on/off status,
 * plus string constants for media kinds. The constructor derives type once from url and status,
 * and later setters change only the field they set.
 */
package com.jalrolix.mocha.database.model.onmedia;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SourceType implements Serializable {
    public static final int SITE = 1;
    public static final int ENABLE_SITE = 2;
    public static final int TYPE = 0;


    public static final String ALBUM = "album";
    public static final String AUDIO = "audio";
    public static final String IMAGE = "image";
    public static final String NEWS = "news";
    public static final String SONG = "song";
    public static final String VIDEO = "video";

    @SerializedName("name")
    private String name;
    /**
     * Holds the same array that was passed in, and getRow_id returns that reference, so changes to
     * the array show through.
     */
    @SerializedName("row_id")
    private byte[] row_id;
    @SerializedName("status")
    private int status;
    @SerializedName("url")
    private String url;
    private int type; // 0 : khong co url; 1: co url, status = 0; 2: co url, status khac 0

    /**
     * Example: an empty url gives TYPE (0) whatever the status. A url with status 0 gives SITE
     * (1), and a url with status 5 gives ENABLE_SITE (2).
     */
    public SourceType(String name, String url, byte[] row_id, int status) {
        this.name = name;
        this.url = url;
        this.row_id = row_id;
        this.status = status;
        if(TextUtils.isEmpty(url)){
            this.type = TYPE;
        } else {
            this.type = (status == 0) ? SITE :ENABLE_SITE;
        }
    }

    /**
     * Maps 0 to 1 and any other value to 0, so status 5 becomes 0. type keeps its constructor
     * value unless setType is called.
     */
    public void changeStatus() {
        this.status = (status == 0) ? 1 : 0;

    }

    public String getName() {
        return name;
    }

    public byte[] getRow_id() {
        return row_id;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRow_id(byte[] row_id) {
        this.row_id = row_id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
