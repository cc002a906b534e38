/*
 * Builds an outgoing voicemail message for a thread, with a new packet id, state 1, content kind
 * 7, send direction and the current time in milliseconds.
 */
package com.jalrolix.mocha.database.model.message;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.view.CryptoHelper;

import java.util.Date;

public class VoicemailMessage extends ChatMessage {
    public VoicemailMessage(ChatThread chatThread, String sender, String receiver, String voicePath, int durationSeconds, String checkSum) {
        super(chatThread.getThreadType(), MessageQueries.MessageType.voicemail);
        setPacketId(CryptoHelper.getInstance().generatePacketId());
        setSender(sender);
        setReceiver(receiver);
        setThreadId(chatThread.getId());
        setFilePath(voicePath);
        // The duration in seconds goes to setMediaDuration, and the checksum is kept in the file
        // name field while the recording's location is the file path.
        setMediaDuration(durationSeconds);
        setFileName(checkSum);
        setState(1);
        setContentKind(7);
        setMessageType(MessageQueries.MessageType.voicemail);
        setDirection(MessageQueries.MessageDirection.send);
        setTime(new Date().getTime());
    }
}
