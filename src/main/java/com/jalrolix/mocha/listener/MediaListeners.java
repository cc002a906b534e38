/*
 * Holds two nested callbacks: one receives a chosen MediaAlbum, and the other receives an album
 * together with one ImageInfo from it.
 */
package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.helper.image.MediaAlbum;

public class MediaListeners {

    public interface MediaSingleListener {
        void onAlbumSelected(MediaAlbum mediaAlbum);
    }

    public interface MediaPairListener {
        void onImageSelected(MediaAlbum mediaAlbum, ImageInfo imageInfo);
    }
}
