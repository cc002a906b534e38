/*
 * Reacts to the chat connection's lifecycle callbacks through the XmppConnectionManager given at
 * construction. An error close tears the connection down, reports it, and asks the manager to
 * reconnect. A normal close and a failed reconnection only report the disconnection, and a
 * successful reconnection reports the connection. The connection and app fields are kept but not
 * read by these callbacks.
 */
package com.jalrolix.mocha.network.connection;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;

import org.jivesoftware.smack.AppXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;

/**
 * Watches the chat connection: when it closes on an error (socket lost, stream error, or the
 * "ping timeout" reported by XmppConnectionManager.sendPing) the connection is dropped, the
 * listeners are told it is disconnected, and a token sign-in is started again through IMService.
 * A normal close (sign-out) only reports the disconnection.
 */
public class XmppConnectionListener implements ConnectionListener {
    private static final String TAG = "XmppConnectionListener";

    private final ApplicationController app;
    private final AppXMPPConnection connection;
    private final XmppConnectionManager manager;

    public XmppConnectionListener(ApplicationController app, AppXMPPConnection connection, XmppConnectionManager manager) {
        this.app = app;
        this.connection = connection;
        this.manager = manager;
    }

    @Override
    public void connectionClosed() {
        AppLogger.info(TAG, "connectionClosed");
        XmppConnectionManager.notifyDisconnected();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        AppLogger.warn(TAG, "connectionClosedOnError " + e);
        // The order is detach, close, notify, reconnect. The new sign-in starts only after the old
        // connection is closed and listeners already see the disconnected state.
        manager.removeConnectionListener();
        manager.closeConnection();
        XmppConnectionManager.notifyDisconnected();
        manager.reconnect();
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
        XmppConnectionManager.notifyConnected();
    }

    @Override
    public void reconnectionFailed(Exception e) {
        XmppConnectionManager.notifyDisconnected();
    }
}
