package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for a group member entry of group IQs and
 * group event messages: number, role (owner = admin), name and the per-member result code.
 * On the wire: {@code <member_item><number/><role/><name/><code/></member_item>}.
 */
public class k {
    public enum a_2 {
        owner, member
    }

    private final PacketFields f;

    public k() {
        f = new PacketFields();
    }

    k(PacketFields node) {
        f = node;
    }

    PacketFields fields() {
        return f;
    }

    public void a(String number) {
        f.set("number", number);
    }

    public String a() {
        return f.get("number");
    }

    public void a(a_2 role) {
        f.set("role", role.name());
    }

    /** Per-member result code (200 ok, 409 already in, ...). */
    public int c() {
        return f.getInt("code", 200);
    }

    public String d() {
        return f.get("name");
    }

    /** Admin (owner). */
    public boolean e() {
        return a_2.owner.name().equals(f.get("role"));
    }
}
