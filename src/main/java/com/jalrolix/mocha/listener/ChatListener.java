package com.jalrolix.mocha.listener;

import java.util.ArrayList;

import com.jalrolix.mocha.helper.model.TrackInfo;

/**
 * Picked items to send in a chat: an image path (onText2), a video with its track info, a contact
 * (name, number), a location (address, latitude, longitude) and a list of image paths.
 */
public interface ChatListener {
    void onText2(String text);

    void onVideo(String filePath,
           String fileName,
           int duration,
           int payType,
           TrackInfo trackInfo);

    void onTextPair(String payType, String charge);

    void onTripleText(String text, String pay, String charge);

    void onList(ArrayList<String> tips);
}
