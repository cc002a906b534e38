package com.jalrolix.mocha.network.connection;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.c.aa;
import org.jivesoftware.smack.c.o;
import org.jivesoftware.smack.m;

/**
 * Passes each aa packet to MessageManager.handleVoicemailResponse.
 */
public class VoicemailResponseListener implements m {

    private ApplicationController app;
    private MessageManager messageManager;

    public VoicemailResponseListener(ApplicationController application) {
        app = application;
        // Cached at construction, so the message manager must exist before this listener is built.
        messageManager = app.getMessageManager();
    }

    @Override
    public void processPacket(o packet) {
        AppLogger.info("VoicemailGSMResponseMessageListener", packet.m_() + "");
        aa message = (aa) packet;
        messageManager.handleVoicemailResponse(message);
    }
}
