package com.jalrolix.mocha.listener;

/**
 * Its only method asks the implementer to add a new contact.
 */
public interface PauseListener {
    void addNewContact();
}
