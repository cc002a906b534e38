package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the server's "received" acknowledgement
 * of a message the app sent: its XML holds {@code <id>packet id</id>} (the "id" field).
 */
public class ReceivedAckPacket extends AppMessage {

    public ReceivedAckPacket() {
        super("received");
    }
}
