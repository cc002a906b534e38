/*
 * Models an official service account, filled either from a server JSON object by parseFromJson or
 * field by field through setters. Setting the alias, whether directly, through setName or while
 * parsing, also derives displayName through ClipboardHelper. A second set of accessors reads and
 * writes the same fields under other names, and a separate roomState value backs getRoomState and
 * three more getters.
 */
package com.jalrolix.mocha.database.model;

import android.text.TextUtils;

import com.jalrolix.mocha.helper.ClipboardHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccount implements Serializable {

    protected int state;
    private int rowId;
    protected String serverId = null;
    protected String alias = null;
    protected String displayName;
    protected String avatarUrl = null;
    protected String description = null;
    /**
     * These three keep -1 until parseFromJson finds their keys.
     */
    private int follows = -1;
    private int order = -1;
    private int groupId = -1;
    private String background = null;
    protected int type = 0;
    protected int unreadCount = 0;

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setServerId(String id) {
        this.serverId = id;
    }

    /**
     * Only keys present in the object overwrite fields, so parsing into a used instance merges
     * with its old values. If getString or getInt can't convert a value, the JSONException goes to
     * the caller after earlier fields have already changed, and state and type are left as they
     * were. Example: {"alias":"x"} with type 3 sets alias x, its display name, state 2 and type 3,
     * and nothing else.
     */
    public void parseFromJson(JSONObject object, int type) throws JSONException {
        if (object.has("serviceId"))
            serverId = object.getString("serviceId");
        if (object.has("alias")) setAlias(object.getString("alias"));
        if (object.has("avatar"))
            avatarUrl = object.getString("avatar");
        if (object.has("description"))
            description = object.getString("description");
        if (object.has("background"))
            background = object.getString("background");
        if (object.has("follows"))
            follows = object.getInt("follows");
        if (object.has("iOrder"))
            order = object.getInt("iOrder");
        if (object.has("groupId"))
            groupId = object.getInt("groupId");
        this.state = 2;
        this.type = type;
    }

    public String getServerId() {
        return serverId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAlias(String name) {
        this.alias = name;
        // A null or empty alias gives an empty displayName, not null; only a non-empty alias is
        // passed to ClipboardHelper.
        if (!TextUtils.isEmpty(name))
            this.displayName = ClipboardHelper.getInstance().getDisplayName(name);
        else displayName = "";
    }

    public String getAlias() {
        return alias;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDisplayName(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Caps the count shown at 1: 5 gives 1, 1 gives 1 and 0 gives 0; a negative count is returned
     * unchanged.
     */
    public int getVisibleUnreadCount() {
        if (unreadCount > 1)
            return 1;
        else return unreadCount;
    }

    public String getDescription() {
        return description;
    }

    // Names OfficialAccountDao and the screens use for the fields above (table offical): id is
    // the server id (the row id is rowId), official id the server id too, name the alias, officer type the type.
    private int roomState = 0;

    public String getId() {
        return serverId;
    }

    public String getOfficialId() {
        return serverId;
    }

    public void setOfficialId(String officialId) {
        this.serverId = officialId;
    }

    public String getName() {
        return alias;
    }

    /**
     * Routed through setAlias so that displayName stays in step with the name.
     */
    public void setName(String name) {
        setAlias(name);
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUrl() {
        return avatarUrl;
    }

    public int getOfficerType() {
        return type;
    }

    public void setOfficerType(int officerType) {
        this.type = officerType;
    }

    /** The room's state (room_state), which is sent when following the room. */
    public int getRoomState() {
        return roomState;
    }

    public void setRoomState(int roomState) {
        this.roomState = roomState;
    }

    /**
     * getThreadType, getTimeStamp and getCount all return roomState, so setRoomState changes all
     * three along with getRoomState.
     */
    public int getThreadType() {
        return roomState;
    }

    public int getTimeStamp() {
        return roomState;
    }

    public int getCount() {
        return roomState;
    }

    @Override
    public String toString() {
        // Prints rowId as the id, whereas getId returns serverId.
        return "id: " + rowId +
                ",serverId: " + serverId +
                ",name " + alias +
                ",avatarUrl " + avatarUrl +
                ",description " + description +
                ",state " + state +
                ",type " + type;
    }
}
