package com.jalrolix.mocha.network.connection;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.helper.view.CryptoHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.c.s;
import org.jivesoftware.smack.c.t;
import org.jivesoftware.smack.c.ReceiptRequestPacket;
import org.jivesoftware.smack.PacketListener;

/**
 * Answers normal receipts with a delivered event. All other receipts go to the official handler.
 */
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
        if (receipt.getChatType() == t.c_2.normal && receipt.getCode() != null) {
            String myJabberId = receipt.getFrom();
            // Keeps the part before '@'; for example, "alice@host" gives "alice". Without '@', the
            // whole string is kept.
            String myNumber = myJabberId.split("@")[0];

            s iqSendData = new s();
            iqSendData.a(t.b_2.event);
            iqSendData.a(s.a_2.delivered);
            CryptoHelper cryptoIq = CryptoHelper.getInstance();
            // The key is built from h() and i() before h(aesKey) replaces the first value.
            String aesKey = cryptoIq.buildKey(iqSendData.h().toString(), iqSendData.i().toString());
            iqSendData.setPacketID(aesKey);
            iqSendData.a(receipt.getPacketID());
            iqSendData.f(receipt.getCode());
            String myjabberId = app.getAccountManager().getJidNumber();
            // no delivery packet is sent for our own number
            if (myjabberId != null && myjabberId.equals(myNumber)) {
                return;
            }
            String to = myJabberId;
            iqSendData.setTo(to);
            app.getNetworkManager().sendXmppPacket(iqSendData);
        } else {
            messageManager.getOfficialHandler().handleReceipt(app, receipt);
        }
    }
}
