/*
 * Builds an outgoing image message for a thread, with a fresh packet id, the current time, state
 * 1, content kind 7 and a file name taken from the image path.
 */
package com.jalrolix.mocha.database.model.message;

import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.view.CryptoHelper;

import java.util.Date;

public class ImageMessage extends ChatMessage {

    public ImageMessage(ChatThread chatThread, String sender, String receiver, String imagePath) {
        super(chatThread.getThreadType(), MessageQueries.MessageType.image);
        setPacketId(CryptoHelper.getInstance().generatePacketId());
        setSender(sender);
        setReceiver(receiver);
        setThreadId(chatThread.getId());
        setFilePath(imagePath);
        setContentKind(7);
        setMessageType(MessageQueries.MessageType.image);
        setDirection(MessageQueries.MessageDirection.send);
        setTime(new Date().getTime());
        setState(1);
        // Takes the text after the last "/", so "/sdcard/pics/a.jpg" gives "a.jpg"; a path with no
        // "/" gives index -1 + 1 = 0 and keeps the whole path.
        String fileName = imagePath.substring(imagePath.lastIndexOf("/")+1);
        // Names longer than 100 characters are cut so that only their tail end is kept.
        if(fileName != null && fileName.length()>100){
            fileName = fileName.substring(fileName.length() - 100-1);
        }
        setFileName(fileName);

    }


}
