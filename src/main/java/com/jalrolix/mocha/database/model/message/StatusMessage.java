/*
 * Builds an outgoing status message with state, read state and sub type all 1, and content kind 7.
 */
package com.jalrolix.mocha.database.model.message;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;

import java.util.Date;

public class StatusMessage extends ChatMessage {
    /**
     * Uses ChatMessage's no-argument constructor, so no thread type or message type is passed up
     * to it.
     */
    public StatusMessage(ChatThread thread, String myNumber, String receiver) {
        setSender(myNumber);
        setReceiver(receiver);
        setThreadId(thread.getId());
        setState(1);
        setReadState(1);
        setContentKind(7);
        setDirection(MessageQueries.MessageDirection.send);
        setSubType(1);
        setTime(new Date().getTime());
    }
}
