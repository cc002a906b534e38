/*
 * Builds an outgoing shared-location message carrying the content text, a description and an image
 * path, with a new packet id, state 1, content kind 7, send direction and the current time in
 * milliseconds.
 */
package com.jalrolix.mocha.database.model.message;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.view.CryptoHelper;

import java.util.Date;

public class ShareLocationMessage extends ChatMessage {

    public ShareLocationMessage(ChatThread chatThread, String sender, String receiver, String content, String imagePath, String description) {
        super(chatThread.getThreadType(), MessageQueries.MessageType.shareLocation);
        setPacketId(CryptoHelper.getInstance().generatePacketId());
        setSender(sender);
        setReceiver(receiver);
        setThreadId(chatThread.getId());
        // The image path goes into the file path field; no file name is derived from it here.
        setFilePath(imagePath);
        setDescription(description);
        setContent(content);
        setState(1);
        setContentKind(7);
        setMessageType(MessageQueries.MessageType.shareLocation);
        setDirection(MessageQueries.MessageDirection.send);
        setTime(new Date().getTime());
    }
}
