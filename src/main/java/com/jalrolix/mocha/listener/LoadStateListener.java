package com.jalrolix.mocha.listener;

/**
 * Reports the state of the chat server connection: connected, connecting, disconnected.
 */
public interface LoadStateListener {
    void onXmppConnected();

    void onXmppConnecting();

    void onXmppDisconnected();
}
