package com.jalrolix.mocha.listener;

import java.util.ArrayList;

import com.jalrolix.mocha.database.model.StrangerMusicRoom;

/**
 * Callbacks for the empty, loading, item and refresh states of a StrangerMusicRoom list.
 */
public interface EmptyStateListener {
    void onShowEmpty();
    void onHideEmpty();
    void setLoading(boolean isLoading);
    void setItems(ArrayList<StrangerMusicRoom> items);
    void onRefresh();
}
