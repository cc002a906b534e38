/*
 * Models a chat room, and the same class also holds a non-contact's profile through a second set
 * of accessors that map onto the room fields. Identity for equals and hashCode is the server id
 * alone. The display name is looked up lazily through PhoneNumberHelper and cached; isOutdated
 * ages lastUpdateTime against a two-minute window, and isAvatarVisible reads bit 0 of flags.
 */
package com.jalrolix.mocha.database.model;

import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.TimeHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class Room implements Serializable {
    private static final String TAG = "i";

    private long threadId;
    /**
     * isGroup treats type 1 as a group; status starts at -1.
     */
    private int type = 0, status = -1;
    private long lastSeen = -1;
    private String title = null;
    private long timestamp = 0;
    private String serverId;
    private String chatName;
    private String avatarUrl;
    private long expireTime = -1;
    /**
     * Stays -1 until set, which isOutdated reports as outdated.
     */
    private long lastUpdateTime = -1;
    private String extra;

    /**
     * -1 means no flags are set, which isAvatarVisible treats as visible.
     */
    private int flags = -1;

    private String displayName;

    private ArrayList<ImageProfile> images;

    public Room() {
    }

    /**
     * Leaves threadId at 0, lastSeen, lastUpdateTime and flags at -1, and images and displayName
     * null.
     */
    public Room(String serverId, int type, String chatName, String title, int status, long timestamp, long expire_time, String avatarUrl, String extra) {
        this.serverId = serverId;
        this.type = type;
        this.chatName = chatName;
        this.title = title;
        this.status = status;
        this.timestamp = timestamp;
        this.expireTime = expire_time;
        this.avatarUrl = avatarUrl;
        this.extra = extra;
    }
    public String getDisplayName(ApplicationController app) {
        // Looks up the contact name for serverId on the first call and caches it. An empty result
        // is looked up again on the next call, while a non-empty one is kept even if serverId
        // later changes.
        if (TextUtils.isEmpty(displayName))
            displayName = PhoneNumberHelper.getInstance().getContactName(app, serverId);

        return displayName;
    }

    public ArrayList<ImageProfile> getImages() {
        return images;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImages(ArrayList<ImageProfile> images) {
        this.images = images;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getTitle() {
        return title;
    }

    public String getChatName() {
        return chatName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getAvatar() {
        return avatarUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getExtra() {
        return extra;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getFlags() {
        return flags;
    }

    // A non-contact (a number not in the address book, table non_contact_table) is held in the
    // fields above, under the names NonContactDao and the profile screens use: the number is the
    // server id, its state the type, its status text the chat name, its avatar stamp the title,
    // its gender the status, its birthday the avatar url, its albums the extra and its permission
    // the flags.

    public void setId(long id) {
        this.threadId = id;
    }

    public long getId() {
        return threadId;
    }

    public void setJidNumber(String number) {
        this.serverId = number;
    }

    public String getPhoneNumber() {
        return serverId;
    }

    public void setState(int state) {
        this.type = state;
    }

    public int getState() {
        return type;
    }

    public void setUsername(String statusText) {
        this.chatName = statusText;
    }

    public void setName(String lastChangeAvatar) {
        this.title = lastChangeAvatar;
    }

    public String getLastChangeAvatar() {
        return title;
    }

    public void setRawContactId(int gender) {
        this.status = gender;
    }

    public int getGender() {
        return status;
    }

    /**
     * Unlike getLastChangeAvatar, which reads title, this writes lastUpdateTime, so calling it
     * restarts the isOutdated window.
     */
    public void setLastChangeAvatar(long time) {
        this.lastUpdateTime = time;
    }

    public void setLastChangeStatus(long time) {
        this.lastSeen = time;
    }

    public void setBirthdayString(String birthday) {
        this.avatarUrl = birthday;
    }

    public String getBirthdayString() {
        return avatarUrl;
    }

    public String getBirthday() {
        return avatarUrl;
    }

    /**
     * Reads avatarUrl, the field the birthday shares, so a url set through setAvatarUrl also makes
     * this true, and a stored birthday makes isAvatarVisible go on to check flags.
     */
    public boolean hasBirthday() {
        return !TextUtils.isEmpty(avatarUrl);
    }

    public void setAlbumsString(String albums) {
        this.extra = albums;
    }

    public void setPermission(int permission) {
        this.flags = permission;
    }

    public ArrayList<ImageProfile> getImageProfiles() {
        return images;
    }

    public void setImageProfiles(ArrayList<ImageProfile> images) {
        this.images = images;
    }

    /**
     * setImages, setImageProfiles and this method all store the given list itself, not a copy, in
     * the same field.
     */
    public void setImageAlbum(ArrayList<ImageProfile> images) {
        this.images = images;
    }

    /** A number of the home network (country prefix 670). */
    public boolean isInNetwork() {
        if (serverId == null) return false;
        // Only the "+670" or "670" prefix counts, and unlike the account's test, no region is
        // consulted; "67077" gives true.
        return serverId.startsWith("+670") || serverId.startsWith("670");
    }

    /**
     * Only an object of exactly this class with an equal non-null serverId matches. A subclass
     * never does, and a room whose serverId is null is unequal even to itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (Room.class != obj.getClass()) {
            return false;
        }
        final Room other = (Room) obj;
        if ((other.getServerId() == null) || (serverId == null)) {
            return false;
        }
        if (other.getServerId().equals(serverId)) {
            return true;
        }

        return false;
    }

    public boolean isOutdated() {
        // 0 and the -1 default both count as never updated.
        if (lastUpdateTime <= 0) return true;
        // outdated after two minutes
        return TimeHelper.isOverdue(lastUpdateTime, 120000L);
    }

    public boolean isGroup() {
        // setState writes the same type field, so a non-contact whose state is 1 also reports as a
        // group.
        return type == 1;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses serverId alone to agree with equals; a null serverId gives 31 * 1 + 0 = 31.
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());

        return result;
    }

    /**
     * An empty url is hidden and flags of -1 show it; otherwise bit 0 decides, so flags 3 gives 3
     * & 1 = 1 and shows, while flags 2 gives 0 and hides.
     */
    public boolean isAvatarVisible() {
        if (TextUtils.isEmpty(avatarUrl)) return false;
        if (flags == -1) return true;

        // kiem tra cai flag o bit thu 1
        //noinspection RedundantIfStatement
        if ((flags & (1 << 0)) == 1) {
            return true;
        }

        return false;
    }

}
