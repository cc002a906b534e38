package com.jalrolix.mocha.listener;

/**
 * Delivers message strings. onTextPair also carries an msisdn and an int type.
 */
public interface NotifyListener {
    void onNotify(String message);

    void onText(String message);

    void onTextPair(String msisdn, String message, int type);
}
