package com.jalrolix.mocha.listener;

import java.util.ArrayList;

import com.jalrolix.mocha.helper.model.TrackInfo;

/**
 * Chat callbacks carrying plain text, charge details with track info, text pairs and triples, and
 * a tip list.
 */
public interface ChatListener {
    void onText2(String text);

    void onChargeInfo(String status,
           String message,
           int numberCount,
           int payType,
           TrackInfo trackInfo);

    void onTextPair(String payType, String charge);

    void onTripleText(String text, String pay, String charge);

    void onList(ArrayList<String> tips);
}
