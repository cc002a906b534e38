/*
 * Single callback that delivers a string together with an int index.
 */
package com.jalrolix.mocha.listener;

public interface ValueListener {
    void onValue(String data, int index);
}
