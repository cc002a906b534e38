package com.jalrolix.mocha.listener;

import java.util.ArrayList;

import com.jalrolix.mocha.database.model.ImageProfile;

/**
 * Image tap and long-press callbacks, plus a request to show a list of images with a description.
 */
public interface MessageListener {
    void onImageClick(ImageProfile imageProfile);

    void onImageLongClick(ImageProfile imageProfile);

    void onShowImages(int bottomPosition,
           ArrayList<ImageProfile> images,
           String desc);
}
