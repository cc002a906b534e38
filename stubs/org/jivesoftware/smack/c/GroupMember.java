package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for a group member entry of group IQs and
 * group event messages: number, role (owner = admin), name and the per-member result code.
 * On the wire: {@code <member_item><number/><role/><name/><code/></member_item>}.
 */
public class GroupMember {
    public enum Role {
        owner, member
    }

    private final PacketFields f;

    public GroupMember() {
        f = new PacketFields();
    }

    GroupMember(PacketFields node) {
        f = node;
    }

    PacketFields fields() {
        return f;
    }

    public void setNumber(String number) {
        f.set("number", number);
    }

    public String getNumber() {
        return f.get("number");
    }

    public void setRole(Role role) {
        f.set("role", role.name());
    }

    /** Per-member result code (200 ok, 409 already in, ...). */
    public int getCode() {
        return f.getInt("code", 200);
    }

    public String getName() {
        return f.get("name");
    }

    /** Admin (owner). */
    public boolean isAdmin() {
        return Role.owner.name().equals(f.get("role"));
    }
}
