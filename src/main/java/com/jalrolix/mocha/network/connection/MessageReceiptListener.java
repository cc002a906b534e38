/*
 * Answers receipt requests. For a normal chat with a code, it builds a delivered event packet that
 * carries the original packet id and code, and sends it back to the sender through the network
 * manager unless the sender is the own account number. Any other receipt request goes to the
 * message manager's official handler.
 */
package com.jalrolix.mocha.network.connection;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.helper.view.CryptoHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.c.ReceiptPacket;
import org.jivesoftware.smack.c.ChatMessagePacket;
import org.jivesoftware.smack.c.ReceiptRequestPacket;
import org.jivesoftware.smack.PacketListener;

public class MessageReceiptListener implements PacketListener {
    private static final String TAG = "e";

    private ApplicationController app;
    private MessageManager messageManager;

    public MessageReceiptListener(ApplicationController application) {
        app = application;
        messageManager = app.getMessageManager();
    }

    @Override
    public void processPacket(Packet packet) {
        AppLogger.info(TAG, packet.toXML() + "");
        ReceiptRequestPacket receipt = (ReceiptRequestPacket) packet;
        if (receipt.getChatType() == ChatMessagePacket.ChatType.normal && receipt.getCode() != null) {
            String myJabberId = receipt.getFrom();
            // Takes the part of the sender JID before the first @, so "12345@host/res" gives
            // "12345". A JID without @ yields the whole string.
            String myNumber = myJabberId.split("@")[0];

            ReceiptPacket iqSendData = new ReceiptPacket();
            iqSendData.setSubType(ChatMessagePacket.SubType.event);
            iqSendData.setState(ReceiptPacket.State.delivered);
            CryptoHelper cryptoIq = CryptoHelper.getInstance();
            // The key is built from getChatType() and getSubType() before h(aesKey) replaces the first value.
            String aesKey = cryptoIq.buildKey(iqSendData.getChatType().toString(), iqSendData.getSubType().toString());
            iqSendData.setPacketID(aesKey);
            // Ties the reply to the request being acknowledged, while the reply's own packet id is
            // the key set just above.
            iqSendData.addPacketId(receipt.getPacketID());
            iqSendData.setCode(receipt.getCode());
            // Compared against the stripped number, so a null account number never matches and the
            // reply is sent.
            String myjabberId = app.getAccountManager().getJidNumber();
            // no delivery packet is sent for our own number
            if (myjabberId != null && myjabberId.equals(myNumber)) {
                return;
            }
            String to = myJabberId;
            // Addressed to the full sender JID, resource included, not to the stripped number.
            iqSendData.setTo(to);
            app.getNetworkManager().sendXmppPacket(iqSendData);
        } else {
            messageManager.getOfficialHandler().handleReceipt(app, receipt);
        }
    }
}
