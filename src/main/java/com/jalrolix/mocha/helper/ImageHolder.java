/*
 * Pairs one ChatThread with the state a list row needs: the bound ImageView, a position, a
 * selected flag and a resource id. The thread is fixed at construction, and the other fields
 * change only through their setters.
 */
package com.jalrolix.mocha.helper;

import android.widget.ImageView;

import com.jalrolix.mocha.database.model.ChatThread;

public class ImageHolder {
    private ChatThread item;
    private ImageView imageView;
    private int position;
    private boolean selected;
    private int resId;

    public ImageHolder(ChatThread item) {
        this.item = item;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public ChatThread getItem() {
        return item;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Drops only the view reference; position, selection and resource id keep their values.
     */
    public void clearImageView() {
        imageView = null;
    }

    public boolean isSelected() {
        return selected;
    }
}
