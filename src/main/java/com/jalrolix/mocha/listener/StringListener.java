package com.jalrolix.mocha.listener;

/**
 * Delivers the path of a cropped image.
 */
public interface StringListener {
    void onImageCropped(String string);
}
