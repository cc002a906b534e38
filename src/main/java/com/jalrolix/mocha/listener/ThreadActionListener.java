package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.StrangerMusicRoom;

/**
 * Taps on a stranger music room row. Each one receives the StrangerMusicRoom whose element was
 * tapped: the poster, the listen button, and the acceptor area of an accepted, pending or other
 * room.
 */
public interface ThreadActionListener {
    void onPosterClick(StrangerMusicRoom strangerMusicRoom);

    void onListenClick(StrangerMusicRoom strangerMusicRoom);

    void onAcceptedRoomClick(StrangerMusicRoom strangerMusicRoom);

    void onPendingRoomClick(StrangerMusicRoom strangerMusicRoom);

    void onAcceptorClick(StrangerMusicRoom strangerMusicRoom);
}
