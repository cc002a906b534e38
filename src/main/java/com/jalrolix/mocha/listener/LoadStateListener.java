package com.jalrolix.mocha.listener;

/**
 * Reports the start, completion and failure of a load.
 */
public interface LoadStateListener {
    void onLoadStart();

    void onLoadComplete();

    void onLoadError();
}
