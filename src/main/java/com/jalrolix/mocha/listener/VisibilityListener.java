package com.jalrolix.mocha.listener;

/**
 * Reports completion and sets an active flag.
 */
public interface VisibilityListener {
    void onDone();
    void setActive(boolean isActive);
}
