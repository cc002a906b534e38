/*
 * Single callback with the new open state and whether the user caused it.
 */
package com.jalrolix.mocha.listener;

public interface SwipeVisibilityListener {
    void onStateChanged(boolean isOpen, boolean fromUser);
}
