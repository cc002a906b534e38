package com.jalrolix.mocha.database.model.message;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.view.CryptoHelper;

import java.util.Date;

public class VoiceStickerMessage extends ChatMessage {

    /**
     * Outgoing voice sticker. The collection id (the stickerId parameter) is kept as text in the
     * file name field, where the holders read the collection, the duration
     * is widened to long, and it starts unplayed.
     */
    public VoiceStickerMessage(ChatThread chatThread, String sender, String receiver, int stickerId, int durationSeconds) {
        super(chatThread.getThreadType(), MessageQueries.MessageType.voiceSticker);
        setPacketId(CryptoHelper.getInstance().generatePacketId());
        setSender(sender);
        setReceiver(receiver);
        setThreadId(chatThread.getId());
        setFileName(String.valueOf(stickerId));
        setDuration((long) durationSeconds);
        setState(1);
        setContentKind(6);
        setMessageType(MessageQueries.MessageType.voiceSticker);
        setDirection(MessageQueries.MessageDirection.send);
        setTime(new Date().getTime());
        setPlayed(false);
    }
}
