/*
 * Holds one friend entry from a social friend list. fromJson, or its alias parse, fills it from a
 * Gson JsonObject, and setUserInfo or setContact later links it to a local ContactModel. Reading a
 * name also fills an accent-stripped search name, so searchName is only set once fromJson or
 * setSearchName has run. Relation starts at 1, and the relation and type accessors read and write
 * that one field.
 */
package com.jalrolix.mocha.database.model.friend;

import com.google.gson.JsonObject;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.helper.ClipboardHelper;

import java.io.Serializable;
import java.util.Arrays;

public class SocialFriendInfo implements Serializable {
    private String searchName;
    private String name;
    private String msisdn;
    private String avatar;
    private String status = "";
    private int isMochaUser = 0;
    private int userType = 0;
    private byte[] rowId;
    private int index = -1;
    private ContactModel userInfo;
    private int relation = 1;

    public String getName() {
        return name;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    /**
     * Copies each key only when it is present, so absent keys keep their current values: status
     * stays "" and both flags stay 0. A value of the wrong type, such as "isMochaUser":"yes",
     * throws inside getAsInt. The catch prints that error and stops, so fields read before it stay
     * set and later ones are left untouched.
     */
    public void fromJson(JsonObject json) {
        try {
            if (json.has("name")) {
                this.name = json.get("name").getAsString();
                // searchName is derived here, so it follows the name just read from JSON.
                setSearchName(this.name);
            }

            if (json.has("msisdn")) {
                this.msisdn = json.get("msisdn").getAsString();
            }

            if (json.has("avatar")) {
                this.avatar = json.get("avatar").getAsString();
            }

            if (json.has("status")) {
                this.status = json.get("status").getAsString();
            }
            if (json.has("isMochaUser")) {
                this.isMochaUser = json.get("isMochaUser").getAsInt();
            }
            if (json.has("user_type")) {
                this.userType = json.get("user_type").getAsInt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setUserInfo(ContactModel userInfo) {
        this.userInfo = userInfo;
    }

    public void setSearchName(String searchName) {
        // The stored search name is the result of ClipboardHelper's removeAccent, not the raw
        // argument.
        this.searchName = ClipboardHelper.getInstance().removeAccent(searchName);
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getStatus() {
        return status;
    }

    public boolean isMochaUser() {
        // True only for the exact value 1; any other number, including 0 and 2, reads as false.
        return isMochaUser == 1;
    }

    public int getUserType() {
        return userType;
    }

    /**
     * Returns "" for a null or empty rowId, otherwise the Arrays.toString form, so bytes {1, 2}
     * give "[1, 2]".
     */
    public String getStringRowId() {
        String stringRowId = "";
        if (rowId != null && rowId.length != 0) {
            stringRowId = Arrays.toString(rowId);
        }
        return stringRowId;
    }

    public int getRelation() {
        return relation;
    }

    public String getSearchName() {
        return searchName;
    }

    public ContactModel getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "SocialFriendInfo name: " + name + " number: " + msisdn
                + " avatar: " + avatar + " status: " + status
                + " isMocha: " + isMochaUser + " userType: " + userType
                + " rowIdString: " + getStringRowId();
    }

    public void parse(JsonObject json) {
        fromJson(json);
    }

    public String getPhoneNumber() {
        return msisdn;
    }

    /** The list the friend came in (the relation to the user). */
    public int getType() {
        return relation;
    }

    public void setType(int type) {
        this.relation = type;
    }

    public void setContact(ContactModel contact) {
        setUserInfo(contact);
    }
}
