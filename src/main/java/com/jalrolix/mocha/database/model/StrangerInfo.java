/*
 * Describes one stranger conversation: who started it, the room, the other side's number, a source
 * type and an accept status. setType and setAcceptStatusText normalise their text and derive the
 * strangerType and acceptStatus enums from it, and setRoomJid also looks up an avatar path, so
 * those derived fields change only through these setters. The second-name methods near the end
 * read and write the same fields, so each field has more than one name.
 */
package com.jalrolix.mocha.database.model;

import android.text.TextUtils;

import com.jalrolix.mocha.helper.PhoneNumberHelper;

import java.io.Serializable;

public class StrangerInfo implements Serializable {

    private static final String TAG = StrangerInfo.class.getSimpleName();

    private long id; // mPrimaryKey
    private String title; // tittle of chat stranger thread
    /**
     * Default until setType runs; each later setType recomputes it from the stored text.
     */
    private StrangerType strangerType = StrangerType.mocha_stranger;
    /* sender jid */
    private String senderJid;
    private String roomJid;
    /* stranger type text */
    private String type;
    /* avatar Path of roomJid */
    private String avatarPath;
    private String acceptorNumber;
    /**
     * Stays accepted unless setAcceptStatusText parses another value.
     */
    private AcceptStatus acceptStatus = AcceptStatus.accepted;
    private String acceptStatusText;
    private long timestamp = 0;

    private void loadAvatar(String roomJid) {
        this.avatarPath = PhoneNumberHelper.getInstance().getAvatarPath(roomJid);
    }

    private StrangerType parseStrangerType(String type) {
        // Receives text already normalised by setType. Example: "music_stranger" gives
        // music_stranger, "mocha_abc" gives mocha_stranger, "chat" gives other_app_stranger; empty
        // text falls back to mocha_stranger.
        if (!TextUtils.isEmpty(type)) {
            if (type.equals("music_stranger") || type.equals("stranger_music")) {
                return StrangerType.music_stranger;
            } else if (type.startsWith("mocha_")) {
                return StrangerType.mocha_stranger;
            } else {
                return StrangerType.other_app_stranger;
            }
        } else {
            return StrangerType.mocha_stranger;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSameStranger(String account, String roomId, String acceptorName) {
        // All three must be non-null and equal: account to senderJid, roomId to roomJid and
        // acceptorName to acceptorNumber; any null argument gives false.
        return (roomId != null && roomId.equals(this.roomJid)) &&
                (acceptorName != null && acceptorName.equals(this.acceptorNumber)) &&
                (account != null && account.equals(senderJid));
    }

    public String getTitle() {
        return title;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSenderJid(String senderJid) {
        this.senderJid = senderJid;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
        // Refreshes avatarPath from PhoneNumberHelper each time, so setFriendName does this too.
        loadAvatar(roomJid);
    }

    public String getRoomJid() {
        return roomJid;
    }

    public void setType(String type) {
        // Empty or null becomes "mocha_stranger" and "stranger_music" becomes "music_stranger", so
        // both spellings of the music type are stored the same way.
        if (TextUtils.isEmpty(type)) {
            type = "mocha_stranger";
        } else if ("stranger_music".equals(type)) {
            type = "music_stranger";
        }
        this.type = type;
        this.strangerType = parseStrangerType(this.type);
    }

    public String getType() {
        return type;
    }


    public void setAcceptorNumber(String acceptorNumber) {
        this.acceptorNumber = acceptorNumber;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAcceptStatusText(String acceptStatusText) {
        this.acceptStatusText = acceptStatusText;
        this.acceptStatus = AcceptStatus.parse(acceptStatusText);
    }

    public String getAcceptorNumber() {
        return acceptorNumber;
    }

    public String getAcceptStatusText() {
        return acceptStatusText;
    }

    public AcceptStatus getAcceptStatus() {
        return acceptStatus;
    }

    public StrangerType getStrangerType() {
        return strangerType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    // Names StrangerManager and the chat connection use for the fields above (the same mapping as
    // StrangerDao's columns): the stranger's number is the title, my name the sender jid, the
    // friend's name the room jid, the source the type, the friend's avatar the acceptor number,
    // the status the accept status text.

    public String getPhoneNumber() {
        return title;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.title = phoneNumber;
    }

    public String getMyName() {
        return senderJid;
    }

    public void setMyName(String myName) {
        this.senderJid = myName;
    }

    public String getFriendName() {
        return roomJid;
    }

    public void setFriendName(String friendName) {
        setRoomJid(friendName);
    }

    public String getName() {
        return roomJid;
    }

    public String getSource() {
        return type;
    }

    public void setSource(String source) {
        setType(source);
    }

    public String getStrangerKey() {
        return type;
    }

    public String getFriendAvatarUrl() {
        return acceptorNumber;
    }

    public void setFriendAvatarUrl(String friendAvatarUrl) {
        this.acceptorNumber = friendAvatarUrl;
    }

    public String getAvatar() {
        return acceptorNumber;
    }

    public void setStatus(String status) {
        setAcceptStatusText(status);
    }

    public void setAcceptStatus(String status) {
        setAcceptStatusText(status);
    }

    public boolean isSameInfo(String myName, String friendName, String friendAvatarUrl) {
        // Arguments pass on in order, so myName is compared with senderJid, friendName with
        // roomJid and friendAvatarUrl with acceptorNumber.
        return isSameStranger(myName, friendName, friendAvatarUrl);
    }

    public enum StrangerType {
        other_app_stranger,
        music_stranger,
        mocha_stranger
    }

    public enum AcceptStatus {
        accepted,
        not_accept;

        public static AcceptStatus parse(String status) {
            // valueOf matches the constant name exactly and case-sensitively; empty, null or
            // unknown text gives accepted. Example: "not_accept" gives not_accept, "Not_Accept"
            // gives accepted.
            if (TextUtils.isEmpty(status)) {
                return accepted;
            } else {
                try {
                    return AcceptStatus.valueOf(status);
                } catch (Exception e) {
                    // unknown status falls back to accepted
                }
                return accepted;
            }
        }
    }

}
