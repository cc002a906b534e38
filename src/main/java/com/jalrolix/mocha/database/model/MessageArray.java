/*
 * Wraps a chat message list in one Serializable object so the list can travel as a single value; a
 * null list becomes an empty one.
 */
package com.jalrolix.mocha.database.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Messages handed from one screen to another in an intent (extra "array_message").
 */
public class MessageArray implements Serializable {
    private ArrayList<ChatMessage> messages;

    public MessageArray(ArrayList<ChatMessage> messages) {
        this.messages = messages == null ? new ArrayList<ChatMessage>() : messages;
    }

    public ArrayList<ChatMessage> getMessages() {
        return messages;
    }
}
