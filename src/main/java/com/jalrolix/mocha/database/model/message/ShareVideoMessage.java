/*
 * Builds an outgoing shared-video message with a new packet id from CryptoHelper, state 1, content
 * kind 7, send direction and the current time in milliseconds.
 */
package com.jalrolix.mocha.database.model.message;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.view.CryptoHelper;

import java.util.Date;

public class ShareVideoMessage extends ChatMessage {

    public ShareVideoMessage(ChatThread chatThread, String sender, String receiver, String videoPath, int durationSeconds, String checkSum, int subType, String filePath, String content) {
        super(chatThread.getThreadType(), MessageQueries.MessageType.shareVideo);
        setPacketId(CryptoHelper.getInstance().generatePacketId());
        setSender(sender);
        setReceiver(receiver);
        setThreadId(chatThread.getId());
        // Several arguments land in fields with other names: the video path is the file path, the
        // checksum is the file name, content is the description, and the filePath argument is the
        // title.
        setFilePath(videoPath);
        setMediaDuration(durationSeconds);
        setFileName(checkSum);
        setSubType(subType);
        setState(1);
        setContentKind(7);
        setMessageType(MessageQueries.MessageType.shareVideo);
        setDirection(MessageQueries.MessageDirection.send);
        setTime(new Date().getTime());
        setDescription(content);
        setTitle(filePath);
    }
}
