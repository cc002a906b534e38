package com.jalrolix.mocha.listener;

/**
 * Delivers message strings: onText the new avatar, onTextB the new cover, onTextPair a Facebook
 * request result (url, msisdn, result), which listeners that make no such request ignore.
 */
public interface NotifyListener {
    void onTextB(String message);

    void onText(String message);

    default void onTextPair(String msisdn, String message, int type) {
    }
}
