package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.StrangerMusicRoom;

/**
 * Per-room tap callbacks. Each one receives the StrangerMusicRoom whose element was tapped.
 */
public interface ThreadActionListener {
    void onRoomClick(StrangerMusicRoom strangerMusicRoom);

    void onJoinRoomClick(StrangerMusicRoom strangerMusicRoom);

    void onRoomOwnerClick(StrangerMusicRoom strangerMusicRoom);

    void onRoomPosterClick(StrangerMusicRoom strangerMusicRoom);

    void onRoomMoreClick(StrangerMusicRoom strangerMusicRoom);
}
