package com.jalrolix.mocha.listener;

import java.util.ArrayList;

import com.jalrolix.mocha.database.model.StrangerMusicRoom;

/**
 * Calls from the home screen to its music tab: tab tapped again (onShowEmpty), listen button
 * (onHideEmpty), tab shown or hidden, new room list, more button (onRefresh).
 */
public interface EmptyStateListener {
    void onShowEmpty();
    void onHideEmpty();
    void onPageStateVisible(boolean visible);
    void setItems(ArrayList<StrangerMusicRoom> items);
    void onRefresh();
}
