/*
 * Logs each SmsStatusPacket as XML and passes it to the message manager's processErrorResponse.
 */
package com.jalrolix.mocha.network.connection;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.c.SmsStatusPacket;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class GsmMessageListener implements PacketListener {

    private ApplicationController app;
    /**
     * Captured once in the constructor, so every packet goes to the manager the controller held
     * when this listener was built.
     */
    private MessageManager messageManager;

    public GsmMessageListener(ApplicationController application) {
        app = application;
        messageManager = app.getMessageManager();
    }

    @Override
    public void processPacket(Packet packet) {
        // Any packet other than SmsStatusPacket fails here with ClassCastException.
        SmsStatusPacket message = (SmsStatusPacket) packet;
        // Concatenating with an empty string turns a null toXML() result into the text "null"
        // instead of passing null to the logger.
        AppLogger.info("GSMMessageListener", message.toXML() + "");
        messageManager.processErrorResponse(message);
    }
}
