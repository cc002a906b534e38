package com.jalrolix.mocha.listener;

/**
 * Told when the data load is complete (ListenerManager.notifyDataLoadComplete).
 */
public interface PauseListener {
    void addNewContact();
}
