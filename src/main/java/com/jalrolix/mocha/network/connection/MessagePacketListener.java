/*
 * Entry point for every message stanza on the chat connection. Each packet is logged, stamped as
 * network activity, and then routed by type to one of three MessageManager methods. The app
 * reference from the constructor supplies both the MessageManager and the NetworkManager at each
 * call.
 */
package com.jalrolix.mocha.network.connection;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.c.ReceiptPacket;
import org.jivesoftware.smack.c.ChatMessagePacket;
import org.jivesoftware.smack.packet.Packet;

/**
 * Receives the chat server's message stanzas (ChatMessagePacket and its receipt subclass ReceiptPacket): typing states and
 * delivered/seen receipts go to their MessageManager handlers, every other message to
 * MessageManager.processIncomingMessage.
 */
public class MessagePacketListener implements PacketListener {
    private static final String TAG = "MessagePacketListener";

    private ApplicationController app;

    public MessagePacketListener(ApplicationController application) {
        app = application;
    }

    @Override
    public void processPacket(Packet packet) {
        // Every packet's full XML goes to the info log.
        AppLogger.info(TAG, packet.toXML());
        MessageManager messageManager = app.getMessageManager();
        // Any received packet counts as activity, whatever its type, and the time is recorded
        // before it is processed.
        app.getNetworkManager().setLastPacketTime(System.currentTimeMillis());
        // ReceiptPacket is tested first because it is a subclass of ChatMessagePacket; the else
        // branch would otherwise take receipts as ordinary messages.
        if (packet instanceof ReceiptPacket) {
            ReceiptPacket receipt = (ReceiptPacket) packet;
            if (receipt.getSubType() == ChatMessagePacket.SubType.typing) {
                messageManager.processTypingPacket(receipt);
            } else {
                messageManager.processDeliverPacket(app, receipt);
            }
        } else {
            // Any packet that is not a ChatMessagePacket would throw ClassCastException here.
            messageManager.processIncomingMessage(app, (ChatMessagePacket) packet);
        }
    }
}
