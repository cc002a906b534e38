package org.jivesoftware.smack.c;

import java.util.ArrayList;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the receipt/event message: delivered,
 * seen, typing and no_route receipts listing the packet ids they concern.
 */
public class ReceiptPacket extends ChatMessagePacket {

    /** Receipt states. */
    public enum State {
        delivered, error
    }

    /** A receipt is an event unless another sub-type is set. */
    public ReceiptPacket() {
        super("receipt");
        setSubType(ChatMessagePacket.SubType.event);
    }

    /** Adds a packet id the receipt concerns. */
    public void addPacketId(String packetId) {
        f.add("id", packetId);
    }

    public ArrayList<String> getPacketIds() {
        return new ArrayList<String>(f.getAll("id"));
    }

    public void setState(State state) {
        f.set("state", state.name());
    }

    /** -1 delivered, 0 delivered while offline, 1 seen. */
    public void setSeenState(int seenState) {
        f.set("seen", String.valueOf(seenState));
    }

    public int getSeenState() {
        return f.getInt("seen", -1);
    }

    /** Group: the member the receipt is for (the server puts the reporter there). */
    public void setMember(String member) {
        f.set("member", member);
    }

    /** Code: the receipt request's code, or the SMS gateway's error code. */
    public void setCode(String code) {
        f.set("code", code);
    }

    public String getCode() {
        return f.get("code");
    }

    /** SMS gateway: messages left. */
    public String getSmsRemain() {
        return f.get("sms_remain");
    }

    /** Settings packet: tracking on/off and its key. */
    public boolean isTracking() {
        return f.getBoolean("tracking");
    }

    public String getTrackingKey() {
        return f.get("tracking_key");
    }
}
