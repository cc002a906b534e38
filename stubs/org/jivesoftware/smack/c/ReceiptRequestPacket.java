package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for a receipt request: a message from the
 * server or an official account asking to be told it was delivered; type normal with a code.
 */
public class ReceiptRequestPacket extends AppMessage {

    public ReceiptRequestPacket() {
        super("receipt_request");
    }

    public ChatMessagePacket.ChatType getChatType() {
        try {
            return ChatMessagePacket.ChatType.valueOf(typeName());
        } catch (IllegalArgumentException ex) {
            return ChatMessagePacket.ChatType.normal;
        }
    }

    /** The code to send back with the delivered event. */
    public String getCode() {
        return f.get("code");
    }
}
