/*
 * Single callback that passes an int index when unread messages change.
 */
package com.jalrolix.mocha.listener;

public interface IndexListener {
    void onUnreadMessageChanged(int index);
}
