package com.jalrolix.mocha.listener;

import com.jalrolix.mocha.database.model.ChatThread;

/**
 * Thread tap callbacks; the second one also carries the item position.
 */
public interface MediaItemListener {
    void onThreadClick(ChatThread chatThread);
    void onThreadItemClick(ChatThread chatThread, int position);
}
