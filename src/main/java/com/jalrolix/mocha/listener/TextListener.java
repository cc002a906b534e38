/*
 * Two callbacks, each passing one string, for a first text and a second text.
 */
package com.jalrolix.mocha.listener;

public interface TextListener {
    void onFirstText(String text);

    void onSecondText(String text);
}
