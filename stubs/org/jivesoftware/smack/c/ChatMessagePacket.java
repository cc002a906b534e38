package org.jivesoftware.smack.c;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Stand-in for the chat server's message stanza (the app's own packet type, missing from smack
 * 3.2.1): a smack Message with a chat type (ChatType), a sub-type (SubType) and the per-sub-type fields,
 * carried in a {@link PacketFields} child element so that a server can route the stanza by
 * to/id/type. Only the members the app calls.
 */
public class ChatMessagePacket extends AppMessage {

    /** Chat types; the stanza's type attribute. */
    public enum ChatType {
        chat, groupchat, roomchat, offical, event, normal
    }

    /** Message sub-types. Order matters: MessageManager switches on ordinals 16 and 20. */
    public enum SubType {
        text, image, file, voicemail, contact, sharevideov2, voicesticker, location, transfer_money,
        event, typing, no_route, restore, create, invite, join, leave, rename, makeAdmin, kick,
        groupAvatar, groupPrivate, invite_friend, music_action, music_action_response, music_invite,
        music_leave, music_ping, music_pong, music_stranger_accept, music_stranger_reinvite
    }

    /** Media sub-type names used by the file transfer code. */
    public enum MediaType {
        image, voicemail, file, sharevideo
    }

    public ChatMessagePacket() {
        super("message");
    }

    protected ChatMessagePacket(String kind) {
        super(kind);
    }

    // ---- type and sub-type ----

    public void setChatType(ChatType type) {
        f.setType(type.name());
    }

    /** Chat type; normal when none is set. */
    public ChatType getChatType() {
        try {
            return ChatType.valueOf(typeName());
        } catch (IllegalArgumentException e) {
            return ChatType.normal;
        }
    }

    public void setSubType(SubType subType) {
        f.setSubType(subType.name());
    }

    /** Sub-type, or null when none or unknown. */
    public SubType getSubType() {
        try {
            return f.getSubType() == null ? null : SubType.valueOf(f.getSubType());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** No acknowledgement wanted for this packet. */
    public void setNoAck(boolean noAck) {
        f.setBoolean("noack", noAck);
    }

    public boolean isNoAck() {
        return f.getBoolean("noack");
    }

    // ---- content fields (sending) ----

    /** Broadcast: the numbers the message goes to. */
    public void setBroadcastNumbers(ArrayList<String> numbers) {
        f.remove("number");
        if (numbers != null) {
            for (String number : numbers) {
                f.add("number", number);
            }
        }
    }

    /** Voice sticker: collection id and sticker id of the sticker item. */
    public void setSticker(Object stickerItem) {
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
    public void setBodyText(String content) {
        setBody(content);
    }

    public void setFileName(String fileName) {
        f.set("file_name", fileName);
    }

    public void setFileId(String fileId) {
        f.set("file_id", fileId);
    }

    public void setSize(long size) {
        f.set("size", String.valueOf(size));
    }

    public void setRatio(String ratio) {
        f.set("ratio", ratio);
    }

    public void setDuration(int duration) {
        f.set("duration", String.valueOf(duration));
    }

    /** Shared contact: its number. */
    public void setContactNumber(String number) {
        f.set("contact", number);
    }

    public void setVideoExtraInfo(String extraInfo) {
        f.set("extra_info", extraInfo);
    }

    /** Voice sticker: its file id. */
    public void setStickerFileId(String stickerFileId) {
        f.set("sticker_file", stickerFileId);
    }

    public void setLocationSubInfo(String subInfo) {
        f.set("sub_info", subInfo);
    }

    public void setLocationExtraInfo(String extraInfo) {
        f.set("extra_info", extraInfo);
    }

    public void setTransferContent(String content) {
        f.set("content", content);
    }

    public void setTransferExtraInfo(String extraInfo) {
        f.set("extra_info", extraInfo);
    }

    public void setTransferSubInfo(String subInfo) {
        f.set("sub_info", subInfo);
    }

    /** Stranger chat: the friend's name. */
    public void setFriendName(String friendName) {
        f.set("friend_name", friendName);
    }

    /** Stranger chat: my name. */
    public void setMyName(String myName) {
        f.set("my_name", myName);
    }

    /** Room chat: the sender's name. */
    public void setSenderName(String senderName) {
        f.set("sender_name", senderName);
    }

    // ---- fields read from received packets ----

    /** Group/room: the member number the packet is about (sender, actor, reporter). */
    public String getMember() {
        return f.get("member");
    }

    public String getGroupName() {
        return f.get("group_name");
    }

    /** Server time of the packet, ms. */
    public long getTime() {
        return f.getLong("time", 0L);
    }

    public ArrayList<GroupMember> getMembers() {
        ArrayList<GroupMember> members = new ArrayList<GroupMember>();
        for (PacketFields node : f.getNodes("member_item")) {
            members.add(new GroupMember(node));
        }
        return members;
    }

    /** Group private flag. */
    public int getPrivate() {
        return f.getInt("private", 0);
    }

    /** Group events: timestamp (avatar date). */
    public String getTimestamp() {
        return f.get("timestamp");
    }

    /** A text sent by the server (leave reason, error text, tracking id). */
    public String getText() {
        return f.get("text");
    }

    /** Stranger invites: friend's jid, friend's name, app id, accepted app id, source. */
    public String getFriendJid() {
        return f.get("friend_jid");
    }

    public String getFriendName() {
        return f.get("friend_name");
    }

    public String getAppId() {
        return f.get("app_id");
    }

    public String getAcceptAppId() {
        return f.get("accept_app_id");
    }

    public String getSource() {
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
    public ArrayList<String> getCommands() {
        return new ArrayList<String>(f.getAll("command"));
    }
}
