package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for a receipt request: a message from the
 * server or an official account asking to be told it was delivered; type normal with a code.
 */
public class ReceiptRequestPacket extends AppMessage {

    public ReceiptRequestPacket() {
        super("receipt_request");
    }

    public t.c_2 getChatType() {
        try {
            return t.c_2.valueOf(typeName());
        } catch (IllegalArgumentException ex) {
            return t.c_2.normal;
        }
    }

    /** The code to send back with the delivered event. */
    public String getCode() {
        return f.get("code");
    }
}
