/*
 * Holds one chat thread's state in memory: its identity, members, message list, draft, unread
 * count, pinning, media playlist and a small integer state that applyStateChange moves between 0
 * and 3. Member edits keep displayName (for type 0) and the space-joined member string in step.
 * buildSignature hashes the member list together with each registered contact's avatar stamp, so
 * the result differs when either differs. Messages live in a copy-on-write list that is created
 * lazily, appended by addMessage/addMessages and extended at the front by prependMessages when
 * older pages load. Many methods further down are second names for the same fields, so writing one
 * of a pair changes the other.
 */
package com.jalrolix.mocha.database.model;

import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.helper.crypto.Md5Hasher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a thread in the chat application.
 * This class holds information about a chat thread, including its ID, name, number of messages,
 * thread type, number of unread messages, timestamp of the last activity,
 * draft message, background image URL, last shared music timestamp, and list of members.
 */

public class ChatThread implements Serializable {

    private static final String TAG = ChatThread.class.getSimpleName();
    private int id;
    private String hashedId;
    private String name;
    private String displayName;
    private String lastMessageContent;
    private int numberOfMessages;
    /* thread type */
    private int threadType;
    /**
     * Unread badge count; getUnreadCount/setUnreadCount and
     * getNumOfUnreadMessage/setNumOfUnreadMessage all read and write this one field.
     */
    private int numOfUnreadMessage = 0;
    /**
     * Fallback activity time, used by getLastActivityTime only while the message list is empty;
     * setLastChangeTime writes it too.
     */
    private long timeOfLast;

    /**
     * Null by default; a non-empty draft keeps a type 0 or type 2 thread counted by hasContent
     * even when it has no messages.
     */
    private String draftMessage = null;
    private String background = null;
    private long lastTimeShareMusic;

    /**
     * True in states 2 and 3, the values that applyStateChange(1) leads to.
     */
    public boolean isSpecialMode() {
        return state == 2 || state == 3;
    }

    /**
     * isOpen is true for 0 and 2, isSpecialMode for 2 and 3, and hasPlayableMedia requires 0;
     * setState and setThreadStatus store any int without a range check.
     */
    private int state = 0; // thread state, 0 to 3
    //message list in a thread
    private CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();
    /**
     * Read by getRoomPlaylist as well; hasPlayableMedia needs it non-empty and mediaTitle
     * non-empty.
     */
    private ArrayList<MediaModel> mediaList;
    private String mediaTitle;
    private int mediaCount;
    private boolean seen = false;
    private int sharedCount;
    private boolean hidden = false;
    private boolean visible = true;
    private boolean muted = false;
    private boolean admin = false;

    private String ownerJid;
    public boolean isLocked() {
        return locked;
    }

    private boolean locked = false;
    private ArrayList<String> tags = new ArrayList<>();
    /**
     * Kept free of duplicates by addMutedUser; may stay null until the first add or remove creates
     * it.
     */
    private ArrayList<String> mutedUsers;
    /**
     * May be null until setMembers, addMember, removeMember or buildSignature creates or sets it;
     * the list passed to setMembers is stored by reference.
     */
    private ArrayList<String> members;
    /**
     * Cached space-joined form of members, refreshed by setMembers and by addMember/removeMember
     * when they change the list, and filled lazily by getJoinedMembers.
     */
    private String joinedMembers;
    private StrangerInfo strangerInfo;
    private long strangerTime;
    private String statusText;
    private String threadIcon;
    private String signature = "";
    private boolean silent = false;
    private boolean mediaLoaded = false;
    private int pinnedCount = 0;
    /**
     * -1 means not pinned; isPinned checks for a value of 0 or more.
     */
    private int pinnedIndex = -1;
    private boolean notifyEnabled = true;

    public int getId() {
        return id;
    }

    /**
     * Builds the text "<members.size()+1>-<own jid>" and appends "|<number><avatar stamp>" for
     * each member whose contact is found, registered and has a last-avatar-change value, then
     * stores and returns the digest from Md5Hasher.md5Hex. Example: own jid "u", members
     * ["a","b"], only "a" registered with stamp "9" gives the text "3-u|a9"; "b" is skipped but
     * still counts in the 3. A null member list is replaced with an empty one first.
     */
    public String buildSignature(ApplicationController app) {
        ContactManager contactManager = app.getContactManager();
        String user = app.getAccountManager().getJid();
        if (members == null)
            members = new ArrayList<>();
        // generate new signature
        StringBuilder temp = new StringBuilder(this.id);
        temp.append(members.size() + 1).append("-").append(user);
        for (String number : members) {
            ContactModel contact = contactManager.getPhoneNumberByKey(number);
            if (contact != null && contact.isRegistered() && contact.getLastChangeAvatar() != null) {
                temp.append('|').append(number).append(contact.getLastChangeAvatar());
            }
        }
        signature = Md5Hasher.md5Hex(temp.toString());
        return signature;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimeOfLast(long timeOfLast) {
        this.timeOfLast = timeOfLast;
    }

    /**
     * Appends at the end, so the newest message is last, which is the element getLastActivityTime
     * reads. The list is recreated first if setMessages left it null.
     */
    public void addMessage(ChatMessage newMessage) {
        AppLogger.info(TAG, "insert new message " + newMessage);
        if (messages == null) {
            messages = new CopyOnWriteArrayList<>();
        }
        messages.add(newMessage);
    }

    public void setStrangerInfo(StrangerInfo strangerInfo) {
        this.strangerInfo = strangerInfo;
    }

    public void setName(String name) {
        // Null is stored as an empty string, so once this has run getName and getThreadName do not
        // return null.
        if (name == null)
            name = "";
        this.name = name;
    }

    /**
     * Private method to update the display name of the thread.
     * For thread type 0 the display name is set to the first member, or to an empty string if there are no members.
     */
    private void updateDisplayName() {
        // Only type 0 threads take their display name from the first member; other types keep
        // whatever displayName already holds.
        if (threadType == 0) {
            this.displayName = (members != null && !members.isEmpty()) ? members.get(0) : "";
        }
    }

    /**
     * Set the list of members for the chat thread
     */
    public void setMembers(ArrayList<String> members) {
        // Later outside edits to the passed list show through members but not through the cached
        // joinedMembers, which is computed here once.
        this.members = members;
        updateDisplayName();
        this.joinedMembers = joinNames(this.members);
    }

    /**
     * Join a list of names into a single string, separated by a space.
     */
    private String joinNames(ArrayList<String> names) {
        // Example: ["84901", "84902"] becomes "84901 84902"; the space added after the last name
        // is removed by deleteCharAt. Null or empty input gives "".
        if (names != null && names.size() > 0) {
            StringBuilder namesString = new StringBuilder();
            for (String n : names) {
                namesString.append(n).append(" ");
            }
            namesString.deleteCharAt(namesString.length() - 1);
            return namesString.toString();
        }
        return "";
    }

    /**
     * Appends the whole batch after the existing messages; value must not be null, since its size
     * is logged first.
     */
    public void addMessages(List<ChatMessage> value) {
        AppLogger.info(TAG, "insertListMessage size " + value.size());
        if (messages == null) {
            messages = new CopyOnWriteArrayList<>();
        }
        messages.addAll(value);
    }

    public void setMessages(CopyOnWriteArrayList<ChatMessage> messages) {
        this.messages = messages;
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    /**
     * Types 1 and 3 count when they have messages or are in an open state (0 or 2); types 0 and 2
     * count when they have messages or a non-empty draft. getMessages never returns null, so the
     * null checks always pass and any other type yields true.
     */
    public boolean hasContent(MessageManager messageManager) {
        if (threadType == 3) {
            return getMessages() != null && (!getMessages().isEmpty() || isOpen());
        } else if (threadType == 0) {
            return getMessages() != null && (!getMessages().isEmpty() || !TextUtils.isEmpty(getDraftMessage()));
        } else if (threadType == 2) {
            return getMessages() != null && (!getMessages().isEmpty() || !TextUtils.isEmpty(getDraftMessage()));
        } else if (threadType == 1) {
            return getMessages() != null && (!getMessages().isEmpty() || isOpen());
        } else {
            return getMessages() != null;
        }
    }

    public int getThreadType() {
        return threadType;
    }

    public void setMutedUsers(ArrayList<String> mutedUsers) {
        this.mutedUsers = mutedUsers;
    }

    /**
     * Inserts older messages before the current ones, keeping their given order. If the thread has
     * no messages yet, the given list object itself becomes the thread's list, so later edits to
     * it are seen by both.
     */
    public void prependMessages(CopyOnWriteArrayList<ChatMessage> messages) {
        if (this.messages == null || this.messages.isEmpty()) {
            this.messages = messages;
        } else {
            this.messages.addAll(0, messages);
        }
    }

    public void setNumberOfMessages(int numberOfMessages) {
        this.numberOfMessages = numberOfMessages;
    }

    public void setLastTimeShareMusic(long lastTimeShareMusic) {
        this.lastTimeShareMusic = lastTimeShareMusic;
    }


    public String getName() {
        return name;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setDraftMessage(String draftMessage) {
        this.draftMessage = draftMessage;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setThreadType(int type) {
        this.threadType = type;
    }

    public void setStrangerTime(long time) {
        this.strangerTime = time;
    }

    public void setThreadIcon(String threadIcon) {
        this.threadIcon = threadIcon;
    }

    public String getThreadIcon() {
        return threadIcon;
    }

    public void setMediaList(ArrayList<MediaModel> mediaList) {
        this.mediaList = mediaList;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Adds only numbers not already present and refreshes joinedMembers just then; displayName is
     * recomputed on every call.
     */
    public void addMember(String number) {
        if (members == null) {
            members = new ArrayList<>();
        }
        if (!members.contains(number)) {
            members.add(number);
            joinedMembers = joinNames(members);
        }
        updateDisplayName();
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getUnreadCount() {
        return numOfUnreadMessage;
    }

    public void setUnreadCount(int badge) {
        this.numOfUnreadMessage = badge;
    }

    /**
     * A null list becomes empty and nothing else happens; an absent number leaves the list and
     * joinedMembers untouched.
     */
    public void removeMember(String phone) {
        if (members == null) {
            members = new ArrayList<>();
        } else if (members.contains(phone)) {
            members.remove(phone);
            joinedMembers = joinNames(members);
        }
    }

    public void setNotifyEnabled(boolean enabled) {
        this.notifyEnabled = enabled;
    }

    /**
     * Applies a state change to the current thread state based on the given stateChange value.
     */

    public void applyStateChange(int stateChange) {

        // Change 0 turns state 3 into 1 and any other state into 0; change 1 turns state 1 into 3
        // and any other state into 2; other change values leave state as is. Example: 1 goes to 3
        // on change 1, back to 1 on change 0, while 3 on change 1 goes to 2.
        if (stateChange == 0) {
            if (state == 3) {
                state = 1;
            } else {
                state = 0;
            }
        } else if (stateChange == 1) {
            if (state == 1) {
                state = 3;
            } else {
                state = 2;
            }
        }
    }

    public long getTimeOfLast() {
        return timeOfLast;
    }

    public void addMutedUser(String jid) {
        if (mutedUsers == null) {
            mutedUsers = new ArrayList<>();
        }
        // The contains check keeps the list free of duplicates, so addAdmin on a number already
        // listed does nothing.
        if (!mutedUsers.contains(jid))
            mutedUsers.add(jid);
    }

    /**
     * Set the mute state of the chat
     */
    public void setMuted(boolean isMuted) {
        this.muted = isMuted;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public String getDraftMessage() {
        return draftMessage;
    }

    public void removeMutedUser(String jid) {
        if (mutedUsers == null) {
            // Since addMutedUser never adds duplicates, removing the first match clears the number
            // completely.
            mutedUsers = new ArrayList<>();
        } else if (mutedUsers.contains(jid)) {
            mutedUsers.remove(jid);
        }
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setPinnedCount(int count) {
        this.pinnedCount = count;
    }

    public String getBackground() {
        return background;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setPinnedIndex(int pinnedIndex) {
        this.pinnedIndex = pinnedIndex;
    }

    public void setMediaLoaded(boolean mediaLoaded) {
        this.mediaLoaded = mediaLoaded;
    }

    public boolean isMediaLoaded() {
        return mediaLoaded;
    }

    public void setLastMessageContent(String lastMessageContent) {
        this.lastMessageContent = lastMessageContent;
    }

    public void setSharedCount(int count) {
        this.sharedCount = count;
    }

    /**
     * Never returns null: a missing list is created and kept, unlike getAllMessages, which returns
     * the field as it is.
     */
    public CopyOnWriteArrayList<ChatMessage> getMessages() {
        if (messages == null) messages = new CopyOnWriteArrayList<>();
        return messages;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
    }


    public void setOwnerJid(String ownerJid) {
        // The literal "0" means no owner and is stored as null; any other value, including null,
        // is stored unchanged.
        this.ownerJid = "0".equals(ownerJid) ? null : ownerJid;
    }

    public String getOwnerJid() {
        return ownerJid;
    }

    public boolean isSeen() {
        return seen;
    }

    /**
     * Hashes room only while no hash is cached (null or empty); after that the cached value is
     * returned and the room argument is ignored.
     */
    public String getHashedId(String room) {
        if (TextUtils.isEmpty(hashedId)) {
            hashedId = TextFormatUtils.hashDecodedUrl(room);
        }
        return hashedId;
    }

    public ArrayList<String> getMembers() {
        return members;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList<String> getMutedUsers() {
        return mutedUsers;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getJoinedMembers() {
        // Filled on demand when no member change has set it; with a null member list this caches
        // "".
        if (joinedMembers == null) {
            joinedMembers = joinNames(members);
        }
        return joinedMembers;
    }

    /**
     * Latest activity is the time of the last message in the list, the end addMessage appends to,
     * or timeOfLast when there are no messages.
     */
    public long getLastActivityTime() {
        if (messages == null || messages.isEmpty()) {
            return timeOfLast;
        } else {
            return messages.get(messages.size() - 1).getTime();
        }
    }

    public boolean isAdmin() {
        return admin;
    }

    public int getPinnedCount() {
        return pinnedCount;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getSharedCount() {
        return sharedCount;
    }

    public int getPinnedIndex() {
        return pinnedIndex;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public String getLastMessageContent() {
        return lastMessageContent;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public ArrayList<MediaModel> getMediaList() {
        return mediaList;
    }

    public boolean isMuted() {
        return muted;
    }

    public int getState() {
        return state;
    }

    public long getLastTimeShareMusic() {
        return lastTimeShareMusic;
    }

    public boolean isSilent() {
        return silent;
    }

    public StrangerInfo getStrangerInfo() {
        return strangerInfo;
    }

    public long getStrangerTime() {
        return strangerTime;
    }

    public boolean isOpen() {
        return state == 0 || state == 2;
    }

    public boolean hasPlayableMedia() {
        // Playable only in state 0, and only with a non-empty playlist and a non-empty title.
        if (state != 0) return false;
        return mediaList != null &&  !mediaList.isEmpty() && !TextUtils.isEmpty(mediaTitle);
    }

    // Other names the callers use for the stored fields above: serverId is the chat room id
    // (threadIcon), joined is visible, admins are the admin numbers (mutedUsers), the last
    // message id is sharedCount, the thread status is state.
    private boolean stranger = false;
    private boolean hasNewMessage = false;
    private boolean unreadLoaded = false;
    private boolean hasMoreMessages = true;
    private boolean inDatabase = false;
    private boolean active = true;
    private int numberOfMembers;
    private int privateGroup;
    private int roomMusicState;
    private long timeCreated;
    private String changedName;
    private String groupAvatar;
    private int progress;
    private Room roomInfo;

    public String getServerId() {
        return threadIcon;
    }

    public void setServerId(String serverId) {
        this.threadIcon = serverId;
    }

    public boolean isJoined() {
        return visible;
    }

    public void setJoined(boolean joined) {
        this.visible = joined;
    }

    public int getNumOfUnreadMessage() {
        return numOfUnreadMessage;
    }

    public void setNumOfUnreadMessage(int numOfUnreadMessage) {
        this.numOfUnreadMessage = numOfUnreadMessage;
    }

    public void setLastMessageId(long lastMessageId) {
        // The long is narrowed to int, so an id beyond the int range keeps only its low 32 bits.
        this.sharedCount = (int) lastMessageId;
    }

    /** Id of the newest message, from which older ones are loaded. */
    public int getLoadFromMessageId() {
        return sharedCount;
    }

    public ArrayList<String> getAdmins() {
        return mutedUsers;
    }

    public void setAdmins(ArrayList<String> admins) {
        this.mutedUsers = admins;
    }

    public void addAdmin(String number) {
        addMutedUser(number);
    }

    public void removeAdmin(String number) {
        removeMutedUser(number);
    }

    /**
     * Shares strangerTime with setStrangerTime, so getStrangerTime returns whichever of the two
     * was set last.
     */
    public void setLastTimeSaveDraft(long time) {
        this.strangerTime = time;
    }

    public void setLastChangeTime(long time) {
        this.timeOfLast = time;
    }

    public int getThreadStatus() {
        return state;
    }

    public void setThreadStatus(int status) {
        this.state = status;
    }

    public int getRoomState() {
        return state;
    }

    public ArrayList<MediaModel> getRoomPlaylist() {
        return mediaList;
    }

    public String getRoomTitle() {
        return mediaTitle;
    }

    public CopyOnWriteArrayList<ChatMessage> getAllMessages() {
        return messages;
    }

    public void setAllMessages(CopyOnWriteArrayList<ChatMessage> messages) {
        this.messages = messages;
    }

    public void insertOlderMessages(CopyOnWriteArrayList<ChatMessage> older) {
        prependMessages(older);
    }

    public void addListMessages(List<ChatMessage> value) {
        addMessages(value);
    }

    public void insertNewMessage(ChatMessage message) {
        addMessage(message);
    }

    public int getMessageCount() {
        // Counts without creating the list, so a null list gives 0.
        return messages == null ? 0 : messages.size();
    }

    public boolean hasMessage(MessageManager messageManager) {
        return hasContent(messageManager);
    }

    /** Shown in the thread lists: not hidden and with something to show. */
    public boolean isDisplayable(MessageManager messageManager) {
        return !hidden && hasContent(messageManager);
    }

    public boolean isVisibleFor(MessageManager messageManager) {
        return isDisplayable(messageManager);
    }

    public StrangerInfo getStrangerPhoneNumber() {
        return strangerInfo;
    }

    public boolean isStranger() {
        return stranger;
    }

    public void setStranger(boolean stranger) {
        this.stranger = stranger;
    }

    public String getThreadName() {
        return name;
    }

    public String getDefaultName() {
        return displayName;
    }

    public String getChangedName() {
        return changedName;
    }

    public void setChangedName(String changedName) {
        this.changedName = changedName;
        // Also sets name, so getName and getThreadName follow; a null here leaves changedName null
        // but name empty.
        setName(changedName);
    }

    public String getAvatar() {
        return groupAvatar;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    /** The members a broadcast goes to. */
    public ArrayList<String> getBroadcastNumbers() {
        return members;
    }

    /** The other number of a solo thread. */
    public String getSoloNumber() {
        // Returns null, not "", when there are no members, unlike displayName for type 0.
        return (members != null && !members.isEmpty()) ? members.get(0) : null;
    }

    public String getFriendNumber() {
        return getSoloNumber();
    }

    public int getProgress() {
        return progress;
    }

    public Room getRoomInfo() {
        return roomInfo;
    }

    public boolean isRoomChat() {
        return threadType == 3;
    }

    public boolean isPinned() {
        return pinnedIndex >= 0;
    }

    public boolean hasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    public boolean isUnreadLoaded() {
        return unreadLoaded;
    }

    public void setHasMoreMessages(boolean hasMoreMessages) {
        this.hasMoreMessages = hasMoreMessages;
        // Running out of older messages also marks unread as loaded; passing true does not reset
        // unreadLoaded.
        if (!hasMoreMessages) unreadLoaded = true;
    }

    public void setInDatabase(boolean inDatabase) {
        this.inDatabase = inDatabase;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setNumberOfMembers(int numberOfMembers) {
        this.numberOfMembers = numberOfMembers;
    }

    public void setPrivateGroup(int privateGroup) {
        this.privateGroup = privateGroup;
    }

    public void setRoomMusicState(int roomMusicState) {
        this.roomMusicState = roomMusicState;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    @Override
    public String toString() {
        return "id: " + id
                + ",name " + name
                + ",numberOfMessages " + numberOfMessages
                + ",threadType " + threadType
                + ",numOfUnreadMessage " + numOfUnreadMessage
                + ",timeOfLast " + timeOfLast
                + ",draftMessage " + draftMessage
                + ",background " + background
                + ",lastTimeShareMusic " + lastTimeShareMusic
                + ",is admin " + admin;
    }
}
