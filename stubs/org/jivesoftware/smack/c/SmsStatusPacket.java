package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for a status message from the SMS gateway
 * (from sms.reeng) about a message sent as SMS; getCode() is its code (0 none).
 */
public class SmsStatusPacket extends AppMessage {

    public SmsStatusPacket() {
        super("sms_status");
    }

    public int getCode() {
        return f.getInt("code", 0);
    }
}
