package com.jalrolix.mocha.listener;

import java.util.ArrayList;

import com.jalrolix.mocha.database.model.ImageProfile;

/**
 * Profile image upload callbacks: one image uploaded, one image failed (listeners that only wait
 * for the end may ignore these two), and the end of the upload with its result type, the images
 * and a message.
 */
public interface MessageListener {
    default void onUploadSuccess(ImageProfile imageProfile) {
    }

    default void onUploadFail(ImageProfile imageProfile) {
    }

    void onUploadEnd(int bottomPosition,
           ArrayList<ImageProfile> images,
           String desc);
}
