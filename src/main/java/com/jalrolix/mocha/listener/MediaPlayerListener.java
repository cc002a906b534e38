package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.ChatMessage2;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.network.connection.RequestInfo;

/**
 * Player and chat callbacks covering finish, start and stop by index, and received messages. Also
 * media events with an int event code, file sending, recorded voice, forwarding and request
 * completion.
 */
public interface MediaPlayerListener {
    void onFinish2();
    void onStartIndex(int index);
    void onStopIndex(int index);
    void onMessageReceived(String message);
    void onMediaEvent(MediaModel mediaModel, int event);
    void onSendFile(String mimeType, ChatThread chatThread);
    void onVoiceRecorded(int duration, ChatMessage2 chatMessage2, boolean isMine, String path);
    void onForwardMessage(ChatMessage2 chatMessage2, ChatThread chatThread);
    void onRequestDone(ChatMessage2 chatMessage2, RequestInfo requestInfo);
}
