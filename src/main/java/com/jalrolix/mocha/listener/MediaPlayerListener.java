package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.network.connection.RequestInfo;

/**
 * Chat message events from MessageManager: message sent (thread id), messages of a thread changed
 * (thread id), a send answered with an error (thread id, message, show a dialog, text), media
 * detail updated, new message in a thread, a message request result, a stranger changed (number),
 * thread list to refresh, typing in a thread.
 */
public interface MediaPlayerListener {
    void onFinish2();
    void onIndexD(int threadId);
    void onIndexC(int threadId);
    void onTextB(String number);
    void onMediaIndex(MediaModel mediaModel, int threadId);
    void onTyping(String number, ChatThread chatThread);
    void onMessageSendResult(int threadId, ChatMessage chatMessage2, boolean showDialog, String content);
    void onNewMessage(ChatMessage chatMessage2, ChatThread chatThread);
    void onSendMessageResult(ChatMessage chatMessage2, RequestInfo requestInfo);
}
