/*
 * Builds an outgoing shared-contact message: a new packet id from CryptoHelper, sender, receiver
 * and thread id, the given content and file name, state 1, content kind 7, send direction and the
 * current time in milliseconds.
 */
package com.jalrolix.mocha.database.model.message;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.view.CryptoHelper;

import java.util.Date;

public class ShareContactMessage extends ChatMessage {

    public ShareContactMessage(ChatThread chatThread, String sender, String receiver, String content, String fileName) {
        super(chatThread.getThreadType(), MessageQueries.MessageType.shareContact);
        setPacketId(CryptoHelper.getInstance().generatePacketId());
        setSender(sender);
        setReceiver(receiver);
        setThreadId(chatThread.getId());
        setContent(content);
        setState(1);
        setContentKind(7);
        setMessageType(MessageQueries.MessageType.shareContact);
        setDirection(MessageQueries.MessageDirection.send);
        setTime(new Date().getTime());
        // The file name is stored as given, without the path trimming that ImageMessage applies.
        setFileName(fileName);
    }
}
