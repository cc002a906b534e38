package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.ChatThread;

/**
 * Chat thread change callbacks: a thread to show again, and a thread whose state changed with
 * the kind of change (200 to 203).
 */
public interface MediaItemListener {
    void onThreadRefresh(ChatThread chatThread);
    void onThreadStateChanged(ChatThread chatThread, int event);
}
