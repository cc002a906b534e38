/*
 * Groups ImageInfo items under one folder path and display name, with a stored position that is
 * never negative.
 */
package com.jalrolix.mocha.helper.image;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaAlbum implements Serializable {

    private String path;
    private String name;
    private int position;
    private ArrayList<ImageInfo> items;

    public MediaAlbum() {
        this.path = null;
        this.name = null;
        this.items = new ArrayList<ImageInfo>();
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }

    public void setPosition(int position) {
        // A negative value such as -3 is stored as 0.
        if (position < 0)
            position = 0;
        this.position = position;
    }

    public void addItem(ImageInfo imageInfo) {
        items.add(imageInfo);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ImageInfo getFirstItem() {
        // Returns null for an empty album instead of throwing.
        return !items.isEmpty() ? items.get(0) : null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<ImageInfo> getItems() {
        // Returns the live list, so changes made by callers alter the album.
        return items;
    }

    public int getPosition() {
        return position;
    }
}
