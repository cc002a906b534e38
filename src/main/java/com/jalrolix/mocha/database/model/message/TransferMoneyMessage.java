/*
 * Builds an outgoing money-transfer message with a new packet id, state 1, content kind 6 as in
 * TextMessage, send direction and the current time.
 */
package com.jalrolix.mocha.database.model.message;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.view.CryptoHelper;

import java.util.Date;

public class TransferMoneyMessage extends ChatMessage {

    public TransferMoneyMessage(ChatThread chatThread, String sender, String receiver, String content, String title, String imagePath) {
        super(chatThread.getThreadType(), MessageQueries.MessageType.transferMoney);
        setPacketId(CryptoHelper.getInstance().generatePacketId());
        setSender(sender);
        setReceiver(receiver);
        setThreadId(chatThread.getId());
        setContent(content);
        // The title argument is stored as the description and the image path as the file path, so
        // readers must look for them there.
        setDescription(title);
        setFilePath(imagePath);
        setState(1);
        setContentKind(6);
        setMessageType(MessageQueries.MessageType.transferMoney);
        setDirection(MessageQueries.MessageDirection.send);
        setTime(new Date().getTime());

    }
}
