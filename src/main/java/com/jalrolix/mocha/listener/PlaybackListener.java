package com.jalrolix.mocha.listener;

/**
 * Playback state callbacks, plus a combined playing flag.
 */
public interface PlaybackListener {
    void onPlayingChanged(boolean isPlaying);

    void onPause();

    void onPlay();

    void onStop();

    void onComplete();
}
