/*
 * Feeds packets from official accounts into MessageManager. A message body becomes incoming
 * content under the proxy id the caller passes in. A receipt looks up the sent message by its
 * packet id and moves it to status 3, saves it, and notifies that thread's listeners. The
 * constructor's MessageManager is shared with the rest of the app.
 */
package com.jalrolix.mocha.manager;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.log.AppLogger;

/**
 * Messages from official accounts ("@offical.reeng", thread type 2) and the receipts of the
 * messages sent to them.
 */
public class OfficialHandler {
    private static final String TAG = OfficialHandler.class.getSimpleName();
    private MessageManager messageManager;
    private ApplicationController application;

    public OfficialHandler(MessageManager messageManager, ApplicationController application) {
        this.messageManager = messageManager;
        this.application = application;
    }

    /**
     * The text of the packet becomes an incoming message of the official account's thread, which
     * is created when missing.
     */
    public void processOfficialMessage(ApplicationController app, org.jivesoftware.smack.c.ChatMessagePacket packet, String idProxy) {
        String content = packet.getBody();
        // A packet without a body is logged with its packet id and dropped, so nothing is stored
        // for it.
        if (content == null) {
            AppLogger.warn(TAG, "official message without body: " + packet.getPacketID());
            return;
        }
        // Only the body and idProxy are passed on; the packet's other fields are not read here.
        messageManager.processIncomingContent(app, idProxy, null, null, content);
    }

    /**
     * A receipt from an official account: the message it names is delivered.
     */
    public void handleReceipt(ApplicationController app, org.jivesoftware.smack.c.ReceiptRequestPacket receipt) {
        String packetId = receipt.getPacketID();
        if (packetId == null) {
            return;
        }
        // Receipts for ids with no stored message, such as messages already deleted, end here
        // without any change.
        ChatMessage message = messageManager.findMessageByPacketId(packetId);
        if (message == null) {
            return;
        }
        // A status of 3 or 8 is left as it is, so a late or repeated receipt never rewrites it.
        // Any other status becomes 3, is saved, and only then is the thread told, so listeners
        // reread the saved value.
        if (message.getStatus() != 3 && message.getStatus() != 8) {
            message.setStatus(3);
            messageManager.updateMessage(message);
            MessageManager.notifyMessagesChanged(message.getThreadId());
        }
    }
}
