package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the server's error message about a
 * message (voicemail/SMS) the app sent; getCode() is its code (0 none).
 */
public class MessageErrorPacket extends AppMessage {

    public MessageErrorPacket() {
        super("error");
    }

    public int getCode() {
        return f.getInt("code", 0);
    }
}
