package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the chat server's presence; the
 * members are in {@link Presence} (the name ContactManager uses for the same packet).
 */
public class r extends Presence {

    public r(c_2 type) {
        super(type);
    }
}
