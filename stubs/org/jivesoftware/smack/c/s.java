package org.jivesoftware.smack.c;

import java.util.ArrayList;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the receipt/event message: delivered,
 * seen, typing and no_route receipts listing the packet ids they concern.
 */
public class s extends ChatMessagePacket {

    /** Receipt states. */
    public enum a_2 {
        delivered, error
    }

    /** A receipt is an event unless another sub-type is set. */
    public s() {
        super("receipt");
        setSubType(ChatMessagePacket.SubType.event);
    }

    /** Adds a packet id the receipt concerns. */
    public void a(String packetId) {
        f.add("id", packetId);
    }

    public ArrayList<String> b() {
        return new ArrayList<String>(f.getAll("id"));
    }

    public void a(a_2 state) {
        f.set("state", state.name());
    }

    /** -1 delivered, 0 delivered while offline, 1 seen. */
    public void a(int seenState) {
        f.set("seen", String.valueOf(seenState));
    }

    public int c() {
        return f.getInt("seen", -1);
    }

    /** Group: the member the receipt is for (the server puts the reporter there). */
    public void n(String member) {
        f.set("member", member);
    }

    /** Code: the receipt request's code, or the SMS gateway's error code. */
    public void f(String code) {
        f.set("code", code);
    }

    public String f() {
        return f.get("code");
    }

    /** SMS gateway: messages left. */
    public String e() {
        return f.get("sms_remain");
    }

    /** Settings packet: tracking on/off and its key. */
    public boolean d() {
        return f.getBoolean("tracking");
    }

    public String ab() {
        return f.get("tracking_key");
    }
}
