package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.ContactModel;

/**
 * Contact list callbacks: the count when the list is first loaded, a contact whose presence
 * changed, the roster changed (onEmpty) and the contacts changed (onReady).
 */
public interface ContactListener {
    void onCount2(int count);
    void onPresenceChanged(ContactModel contactModel);
    void onEmpty();
    void onReady();
}
