package com.jalrolix.mocha.listener;

/**
 * Calls from the home screen to its chat tab: the tab shown or hidden, the tab tapped again, and
 * the action bar's new chat, search back and more buttons.
 */
public interface PlaybackListener {
    void onTabVisible(boolean isVisible);

    void onTabReselected();

    void onCreateSoloClick();

    void onSearchBackClick();

    void onMoreClick();
}
