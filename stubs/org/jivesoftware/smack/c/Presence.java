package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the chat server's presence: a smack
 * Presence with the app's type (PresenceType), a sub-type (SubType) and extra fields carried in a
 * {@link PacketFields} child element.
 */
public class Presence extends org.jivesoftware.smack.packet.Presence {
    /** Presence types. */
    public enum PresenceType {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
    }

    /** Presence sub-types. */
    public enum SubType {
        normal, available, foreground, background, log, deactive, change_domain, music_info, music_sub,
        music_unsub, contactInfo, star_sub, star_unsub, count_users, change_background, feedInfo,
        updateInfo, package_info, uploadlog, change_avatar, change_status, remove_avatar, invisible,
        client_info, new_user, change_permission
    }

    protected PacketFields f = new PacketFields("presence");

    public Presence(PresenceType type) {
        super(org.jivesoftware.smack.packet.Presence.Type.valueOf(type.name()));
    }

    void copyFrom(org.jivesoftware.smack.packet.Presence raw, PacketFields fields) {
        setType(raw.getType());
        setPacketID(raw.getPacketID());
        setTo(raw.getTo());
        setFrom(raw.getFrom());
        setError(raw.getError());
        setStatus(raw.getStatus());
        if (raw.getPriority() >= -128 && raw.getPriority() <= 128) {
            setPriority(raw.getPriority());
        }
        if (raw.getMode() != null) {
            setMode(raw.getMode());
        }
        if (fields != null) {
            f = fields;
            f.setKind("presence");
        }
    }

    public PacketFields getFields() {
        return f;
    }

    public void setPresenceType(PresenceType type) {
        setType(org.jivesoftware.smack.packet.Presence.Type.valueOf(type.name()));
    }

    /** The type as the app names it. */
    public PresenceType getPresenceType() {
        return PresenceType.valueOf(getType().name());
    }

    public void setSubType(SubType subType) {
        f.setSubType(subType.name());
    }

    /** Sub-type: normal when none is set, null when unknown. */
    public SubType getSubType() {
        try {
            return f.getSubType() == null ? SubType.normal : SubType.valueOf(f.getSubType());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Star rooms: the star id. */
    public void setStarId(int starId) {
        f.set("star_id", String.valueOf(starId));
    }

    /** Log presence: failed sign-ins since the last report. */
    public void setFailedLogins(int failedLogins) {
        f.set("fail_count", String.valueOf(failedLogins));
    }

    /** Music subscriptions: the star room list. */
    public void setRooms(java.util.ArrayList<String> rooms) {
        f.remove("room");
        if (rooms != null) {
            for (String room : rooms) {
                f.add("room", room);
            }
        }
    }

    /** Data payload (star subscribe data; contact info list). */
    public void setData(String data) {
        f.set("data", data);
    }

    public String getData() {
        return f.get("data");
    }

    /** The status text (the stanza's status). */
    public String getStatusText() {
        return getStatus();
    }

    /** Time of the presence (last seen/active), ms. */
    public long getTime() {
        return f.getLong("time", 0L);
    }

    /** Interval since the time, as text. */
    public String getInterval() {
        return f.get("interval");
    }

    public String getAvatar() {
        return f.get("avatar");
    }

    /** change_domain: file, message and media domains. */
    public String getFileDomain() {
        return f.get("domain_file");
    }

    public String getMessageDomain() {
        return f.get("domain_msg");
    }

    public String getMediaDomain() {
        return f.get("domain_on_media");
    }

    /** Music room info (JSON). */
    public String getRoomInfo() {
        return f.get("room_info");
    }

    /** Room name. */
    public String getRoomName() {
        return f.get("room_name");
    }

    public String getJid() {
        return f.get("jid");
    }

    /** Number of users (count_users). */
    public int getUserCount() {
        return f.getInt("count", 0);
    }

    /** Feed info (JSON). */
    public String getFeed() {
        return f.get("feed");
    }

    /** updateInfo: name, birthday, permission. */
    public String getName() {
        return f.get("name");
    }

    public String getBirthday() {
        return f.get("birthday");
    }

    public int getPermission() {
        return f.getInt("permission", 0);
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<presence");
        if (getPacketID() != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append('"');
        }
        if (getTo() != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append('"');
        }
        if (getFrom() != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append('"');
        }
        if (getType() != Presence.Type.available) {
            buf.append(" type=\"").append(getType()).append('"');
        }
        buf.append('>');
        if (getStatus() != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(getStatus())).append("</status>");
        }
        if (getPriority() != Integer.MIN_VALUE) {
            buf.append("<priority>").append(getPriority()).append("</priority>");
        }
        if (getMode() != null && getMode() != Presence.Mode.available) {
            buf.append("<show>").append(getMode()).append("</show>");
        }
        buf.append(f.toXML());
        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }
        for (PacketExtension ext : getExtensions()) {
            if (!(ext instanceof PacketFields)) {
                buf.append(ext.toXML());
            }
        }
        buf.append("</presence>");
        return buf.toString();
    }
}
