package com.jalrolix.mocha.listener;

/**
 * Calls from the home screen to its feed tab: the tab shown or hidden, and the tab tapped again.
 */
public interface VisibilityListener {
    void onTabVisible(boolean isActive);

    void onTabReselected();
}
