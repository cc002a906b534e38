/*
 * Makes the image loader size its work for fixed numbers: getWidth and getHeight return the values
 * given to the constructor instead of the wrapped ImageView's size, while displaying still goes
 * through ImageViewAware.
 */
package com.jalrolix.mocha.ui;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Image loader target that shows the image in an ImageView but decodes it at a fixed size, so the
 * size is known before the view is laid out.
 */
public class ImageSize extends ImageViewAware {
    private final int width;
    private final int height;

    public ImageSize(ImageView imageView, int width, int height) {
        super(imageView);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
