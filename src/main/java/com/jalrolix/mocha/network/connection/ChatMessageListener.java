/*
 * Casts each packet it receives to ReceivedAckPacket and hands it, with the application
 * controller, to the message manager's processReceivedPacket.
 */
package com.jalrolix.mocha.network.connection;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.c.ReceivedAckPacket;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * Passes each incoming ReceivedAckPacket packet to MessageManager.processIncomingMessage.
 */
public class ChatMessageListener implements PacketListener {

    private ApplicationController app;

    public ChatMessageListener(ApplicationController application) {
        this.app = application;
    }

    @Override
    public void processPacket(Packet packet) {
        // The cast has no type check, so any other packet type throws ClassCastException here.
        ReceivedAckPacket message = (ReceivedAckPacket) packet;
        // The manager is looked up on every packet, so whatever manager the controller returns at
        // that moment handles it.
        MessageManager messageHelper = app.getMessageManager();
        messageHelper.processReceivedPacket(app, message);
    }
}
