package com.jalrolix.mocha.database.model;

import java.io.Serializable;

public class ChatMessage implements Serializable {
    private static final String TAG = "c";
    private long id;
    private long messageId;
    private String sender;
    private long time;
    private int status;
    private String packetId;
    private int threadId;

    public long getMessageId() {
        return messageId;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public String getPacketId() {
        return packetId;
    }

    public int getThreadId() {
        return threadId;
    }

    /**
     * Identity here is sender plus status only. id, messageId, time, packetId and threadId are
     * ignored, so any two messages from the same sender with the same status are equal. Both
     * senders must be non-null for a match.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (ChatMessage.class != other.getClass()) return false;
        ChatMessage otherContact = (ChatMessage) other;
        String oSender = otherContact.getSender();
        int oStatus = otherContact.getStatus();
        if (oStatus == status && oSender != null && sender != null && oSender.equals(sender)) {
            return true;
        } else return false;
    }

    /**
     * This matches equals by using only sender and status. For example, sender "x" with status 2
     * gives 31 + "x".hashCode() + 2.
     */
    @Override
    public int hashCode() {
        int result = 31;
        result += this.sender == null ? 0 : this.sender.hashCode();
        result += this.status;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(TAG);
        builder.append(" id: ").append(id).append("\n");
        builder.append(" message_id: ").append(messageId).append("\n");
        builder.append(" sender: ").append(sender).append("\n");
        builder.append(" time: ").append(time).append("\n");
        builder.append(" status: ").append(status).append("\n");
        builder.append(" packetId: ").append(packetId).append("\n");
        builder.append(" threadId: ").append(threadId).append("\n");
        return builder.toString();
    }
}
