package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the group IQ: create, invite, kick, leave, rename, makeAdmin, groupPrivate and config requests and their replies.
 */
public class GroupIq extends org.jivesoftware.smack.packet.IQ {
    protected PacketFields f = new PacketFields("group");

    void setFields(PacketFields fields) {
        f = fields;
        f.setKind("group");
    }

    public PacketFields getFields() {
        return f;
    }

    public GroupIq(RequestType requestType, org.jivesoftware.smack.packet.IQ.Type type, String roomId) {
        setType(type);
        f.setSubType(requestType.name());
        f.set("room_id", roomId);
    }

    GroupIq() {
    }

    /** Request: group name. */
    public void setName(String name) {
        f.set("name", name);
    }

    /** Request: member numbers. */
    public void setNumbers(java.util.ArrayList<String> numbers) {
        f.remove("number");
        if (numbers != null) {
            for (String number : numbers) {
                f.add("number", number);
            }
        }
    }

    /** Request: private flag. */
    public void setPrivate(int isPrivate) {
        f.set("private", String.valueOf(isPrivate));
    }

    /** Request: members with their roles. */
    public void setMembers(java.util.ArrayList<GroupMember> members) {
        f.remove("member_item");
        if (members != null) {
            for (GroupMember member : members) {
                f.add("member_item", member.fields());
            }
        }
    }

    public RequestType getRequestType() {
        try {
            return f.getSubType() == null ? null : RequestType.valueOf(f.getSubType());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Reply: group name. */
    public String getName() {
        return f.get("name");
    }

    /** Reply to create: the new group's id. */
    public String getRoomId() {
        return f.get("room_id");
    }

    /** Reply to create: the creator's number. */
    public String getOwner() {
        return f.get("owner");
    }

    public java.util.ArrayList<GroupMember> getMembers() {
        java.util.ArrayList<GroupMember> members = new java.util.ArrayList<GroupMember>();
        for (PacketFields node : f.getNodes("member_item")) {
            members.add(new GroupMember(node));
        }
        return members;
    }

    public int getPrivate() {
        return f.getInt("private", 0);
    }

    /** Group avatar (date). */
    public String getAvatar() {
        return f.get("avatar");
    }

    @Override
    public String getChildElementXML() {
        return f.toXML();
    }
    /** Group request types. */
    public enum RequestType {
        create, invite, kick, leave, rename, makeAdmin, groupPrivate, config
    }
}
