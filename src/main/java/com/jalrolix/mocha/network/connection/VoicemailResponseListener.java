/*
 * Logs each incoming packet as XML and hands it, cast to MessageErrorPacket, to the message
 * manager's processErrorResponse.
 */
package com.jalrolix.mocha.network.connection;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.c.MessageErrorPacket;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * Passes each MessageErrorPacket to MessageManager.handleVoicemailResponse.
 */
public class VoicemailResponseListener implements PacketListener {

    private ApplicationController app;
    private MessageManager messageManager;

    public VoicemailResponseListener(ApplicationController application) {
        app = application;
        // Fetched once, so every later packet uses this manager.
        messageManager = app.getMessageManager();
    }

    @Override
    public void processPacket(Packet packet) {
        // Logging comes before the cast, so a packet of another type is still logged before the
        // ClassCastException.
        AppLogger.info("VoicemailGSMResponseMessageListener", packet.toXML() + "");
        MessageErrorPacket message = (MessageErrorPacket) packet;
        messageManager.processErrorResponse(message);
    }
}
