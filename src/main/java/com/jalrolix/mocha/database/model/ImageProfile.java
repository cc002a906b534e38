/*
 * Holds one image's record: its local file and thumbnail paths, its remote urls and server id, its
 * kind, whether it has been uploaded, and a time in milliseconds. It is a plain serializable
 * holder whose setters store values without checks, and ReengAccount.parseFromJson builds
 * instances from a server album list.
 */
package com.jalrolix.mocha.database.model;

import java.io.Serializable;

public class ImageProfile implements Serializable {
    // typeImage values
    public static final int IMAGE_COVER = 1;
    public static final int IMAGE_PROFILE = 2;
    private long id;
    private String description;
    /**
     * Meant for IMAGE_COVER or IMAGE_PROFILE, but setTypeImage stores any int; album items parsed
     * in ReengAccount get 2, the IMAGE_PROFILE value.
     */
    private int typeImage;
    private String idServerString;
    private String imagePathLocal;
    private String thumbPath;
    private String imageUrl;
    private String thumbUrl;
    private boolean isUploaded;
    /**
     * ReengAccount fills this with the device clock at parse time, so it records when the profile
     * was read.
     */
    private long time;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTypeImage(int typeImage) {
        this.typeImage = typeImage;
    }

    public int getTypeImage() {
        return typeImage;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setIdServerString(String idServerString) {
        this.idServerString = idServerString;
    }

    public void setImagePathLocal(String imagePathLocal) {
        this.imagePathLocal = imagePathLocal;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /** The image's file on this device. */
    public String getImagePath() {
        // Returns the same field as getImagePathLocal.
        return imagePathLocal;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImagePathLocal() {
        return imagePathLocal;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public long getTime() {
        return time;
    }

    public String getIdServerString() {
        return idServerString;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    @Override
    public String toString() {
        // Leaves out description and both thumbnail fields, so two profiles that differ only there
        // print the same.
        return "ImageProfile{" +
                "id=" + id +
                ", idServerString=" + idServerString +
                ", typeImage=" + typeImage+
                ", imagePathLocal='" + imagePathLocal + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", isUploaded=" + isUploaded +
                ", time=" + time +
                '}';
    }
}
