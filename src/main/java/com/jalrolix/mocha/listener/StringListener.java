package com.jalrolix.mocha.listener;

/**
 * Single callback that delivers one string.
 */
public interface StringListener {
    void onText(String string);
}
