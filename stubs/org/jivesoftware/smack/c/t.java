package org.jivesoftware.smack.c;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Stand-in for the chat server's message stanza (the app's own packet type, missing from smack
 * 3.2.1): a smack Message with a chat type (c_2), a sub-type (b_2) and the per-sub-type fields,
 * carried in a {@link PacketFields} child element so that a server can route the stanza by
 * to/id/type. Only the members the app calls.
 */
public class t extends AppMessage {

    /** Chat types; the stanza's type attribute. */
    public enum c_2 {
        chat, groupchat, roomchat, offical, event, normal
    }

    /** Message sub-types. Order matters: MessageManager switches on ordinals 16 and 20. */
    public enum b_2 {
        text, image, file, voicemail, contact, sharevideov2, voicesticker, location, transfer_money,
        event, typing, no_route, restore, create, invite, join, leave, rename, makeAdmin, kick,
        groupAvatar, groupPrivate, invite_friend, music_action, music_action_response, music_invite,
        music_leave, music_ping, music_pong, music_stranger_accept, music_stranger_reinvite
    }

    /** Media sub-type names used by the file transfer code. */
    public enum a_2 {
        image, voicemail, file, sharevideo
    }

    public t() {
        super("message");
    }

    protected t(String kind) {
        super(kind);
    }

    // ---- type and sub-type ----

    public void a(c_2 type) {
        f.setType(type.name());
    }

    /** Chat type; normal when none is set. */
    public c_2 h() {
        try {
            return c_2.valueOf(typeName());
        } catch (IllegalArgumentException e) {
            return c_2.normal;
        }
    }

    public void a(b_2 subType) {
        f.setSubType(subType.name());
    }

    /** Sub-type, or null when none or unknown. */
    public b_2 i() {
        try {
            return f.getSubType() == null ? null : b_2.valueOf(f.getSubType());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** No acknowledgement wanted for this packet. */
    public void a(boolean noAck) {
        f.setBoolean("noack", noAck);
    }

    public boolean E() {
        return f.getBoolean("noack");
    }

    // ---- content fields (sending) ----

    /** Broadcast: the numbers the message goes to. */
    public void a(ArrayList<String> numbers) {
        f.remove("number");
        if (numbers != null) {
            for (String number : numbers) {
                f.add("number", number);
            }
        }
    }

    /** Voice sticker: collection id and sticker id of the sticker item. */
    public void a(Object stickerItem) {
        f.set("collection_id", property(stickerItem, "getCollectionId"));
        f.set("sticker_id", property(stickerItem, "getStickerId"));
    }

    private static String property(Object bean, String getter) {
        if (bean == null) {
            return null;
        }
        try {
            Method m = bean.getClass().getMethod(getter);
            Object v = m.invoke(bean);
            return v == null ? null : String.valueOf(v);
        } catch (Exception e) {
            return null;
        }
    }

    /** Text content: the stanza's body. */
    public void o(String content) {
        setBody(content);
    }

    public void t(String fileName) {
        f.set("file_name", fileName);
    }

    public void u(String fileId) {
        f.set("file_id", fileId);
    }

    public void b(long size) {
        f.set("size", String.valueOf(size));
    }

    public void ab(String ratio) {
        f.set("ratio", ratio);
    }

    public void c(int duration) {
        f.set("duration", String.valueOf(duration));
    }

    /** Shared contact: its number. */
    public void q(String number) {
        f.set("contact", number);
    }

    public void s(String extraInfo) {
        f.set("extra_info", extraInfo);
    }

    /** Voice sticker: its file id. */
    public void w(String stickerFileId) {
        f.set("sticker_file", stickerFileId);
    }

    public void M(String subInfo) {
        f.set("sub_info", subInfo);
    }

    public void N(String extraInfo) {
        f.set("extra_info", extraInfo);
    }

    public void P(String content) {
        f.set("content", content);
    }

    public void Q(String extraInfo) {
        f.set("extra_info", extraInfo);
    }

    public void R(String subInfo) {
        f.set("sub_info", subInfo);
    }

    /** Stranger chat: the friend's name. */
    public void F(String friendName) {
        f.set("friend_name", friendName);
    }

    /** Stranger chat: my name. */
    public void G(String myName) {
        f.set("my_name", myName);
    }

    /** Room chat: the sender's name. */
    public void W(String senderName) {
        f.set("sender_name", senderName);
    }

    // ---- fields read from received packets ----

    /** Group/room: the member number the packet is about (sender, actor, reporter). */
    public String u() {
        return f.get("member");
    }

    public String H() {
        return f.get("group_name");
    }

    /** Server time of the packet, ms. */
    public long I() {
        return f.getLong("time", 0L);
    }

    public ArrayList<GroupMember> K() {
        ArrayList<GroupMember> members = new ArrayList<GroupMember>();
        for (PacketFields node : f.getNodes("member_item")) {
            members.add(new GroupMember(node));
        }
        return members;
    }

    /** Group private flag. */
    public int L() {
        return f.getInt("private", 0);
    }

    /** Group events: timestamp (avatar date). */
    public String M() {
        return f.get("timestamp");
    }

    /** A text sent by the server (leave reason, error text, tracking id). */
    public String v() {
        return f.get("text");
    }

    /** Stranger invites: friend's jid, friend's name, app id, accepted app id, source. */
    public String O() {
        return f.get("friend_jid");
    }

    public String P() {
        return f.get("friend_name");
    }

    public String U() {
        return f.get("app_id");
    }

    public String T() {
        return f.get("accept_app_id");
    }

    public String S() {
        return f.get("source");
    }

    /** Received media, contact, location, sticker and transfer fields, as the sending setters put them. */
    public String getFileName() {
        return f.get("file_name");
    }

    public String getFileId() {
        return f.get("file_id");
    }

    public long getSize() {
        return f.getLong("size", 0L);
    }

    public String getRatio() {
        return f.get("ratio");
    }

    public int getDuration() {
        return f.getInt("duration", 0);
    }

    public String getContactNumber() {
        return f.get("contact");
    }

    public String getExtraInfo() {
        return f.get("extra_info");
    }

    public String getSubInfo() {
        return f.get("sub_info");
    }

    public String getContent() {
        return f.get("content");
    }

    public String getStickerFileId() {
        return f.get("sticker_file");
    }

    public String getCollectionId() {
        return f.get("collection_id");
    }

    public long getStickerId() {
        return f.getLong("sticker_id", 0L);
    }

    /** Sync commands (CONFIG, DEVICEINFO, ...). */
    public ArrayList<String> ae() {
        return new ArrayList<String>(f.getAll("command"));
    }
}
