package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the server's error message about a
 * message (voicemail/SMS) the app sent; b() is its code (0 none).
 */
public class aa extends AppMessage {

    public aa() {
        super("error");
    }

    public int b() {
        return f.getInt("code", 0);
    }
}
