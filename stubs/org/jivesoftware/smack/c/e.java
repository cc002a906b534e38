package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for a status message from the SMS gateway
 * (from sms.reeng) about a message sent as SMS; b() is its code (0 none).
 */
public class e extends AppMessage {

    public e() {
        super("sms_status");
    }

    public int b() {
        return f.getInt("code", 0);
    }
}
