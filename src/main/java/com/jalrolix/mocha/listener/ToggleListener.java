/*
 * Single callback with a boolean on flag and an int value.
 */
package com.jalrolix.mocha.listener;

public interface ToggleListener {
    void onToggle(boolean isOn, int on);
}
