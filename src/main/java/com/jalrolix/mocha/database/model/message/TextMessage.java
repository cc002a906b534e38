/*
 * Builds an outgoing text message with the given content, a new packet id from CryptoHelper, state
 * 1, send direction and the current time in milliseconds.
 */
package com.jalrolix.mocha.database.model.message;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.view.CryptoHelper;

import java.util.Date;

public class TextMessage extends ChatMessage {

    public TextMessage(ChatThread chatThread, String sender, String receiver, String content) {
        super(chatThread.getThreadType(), MessageQueries.MessageType.text);
        setPacketId(CryptoHelper.getInstance().generatePacketId());
        setSender(sender);
        setReceiver(receiver);
        setThreadId(chatThread.getId());
        setContent(content);
        setState(1);
        // Text uses content kind 6, while the image, contact, location, video and voicemail
        // builders here use 7.
        setContentKind(6);
        setMessageType(MessageQueries.MessageType.text);
        setDirection(MessageQueries.MessageDirection.send);
        setTime(new Date().getTime());
    }
}
