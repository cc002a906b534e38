package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.ContactModel;

/**
 * Contact list callbacks for the count, a tap, empty state and ready state.
 */
public interface ContactListener {
    void onCount2(int count);
    void onContactClick(ContactModel contactModel);
    void onEmpty();
    void onReady();
}
