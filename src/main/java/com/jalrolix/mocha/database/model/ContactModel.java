/*
 * Holds one number's address-book and server data in plain fields, with many alias accessors.
 * Every number getter and setter (getNumber, getJid, getMsisdn, getKey, setMsisdn and the like)
 * reads or writes the same phoneNumber field, and equals and hashCode use only that field. Server
 * data comes in through parseFromJson and goes out through toJsonObject. The search name and the
 * image list are computed on first use and cached, while the cover and album images are rebuilt on
 * every call. Changing the number while the model is a key in a hash set or map loses it there.
 */
package com.jalrolix.mocha.database.model;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;

/**
 * One phone number of the address book (table phone_number), or of a non-contact (table
 * non_contact_table), with what the server tells about it. Two models are equal when they hold
 * the same number.
 */
public class ContactModel implements Serializable {
    // the id of the number's row (the phone book's Phone._ID, kept as phone_number.number_id)
    private String numberId;
    private String contactId;
    // the number as the server knows it (jid number)
    private String phoneNumber;
    private String rawNumber;
    private String displayNumber;
    private String numberE164;
    /**
     * Being transient, this field is not written when the model is serialized, so it is null in a
     * copy read back from a stream.
     */
    private transient Phonenumber.PhoneNumber parsedNumber;
    private String name;
    private String localName;
    /**
     * A cache filled by getNameUnsigned; a later name change does not refresh it until
     * updateNameUnicode or setNameUnicode runs.
     */
    private String nameUnicode;
    private String nickname;
    private String username;
    private String key;
    private String status;
    private int statusId;
    /**
     * A state of 1 marks an app user (isMocha) and 2 one that left (isMochaOutUser); parseFromJson
     * also derives the mocha flag from it.
     */
    private int state;
    private int type;
    private int contactType;
    /**
     * Stays -1 until a gender is set or parsed.
     */
    private int gender = -1;
    /**
     * Both birthday fields are kept equal by their setters; getBirthday and hasBirthday read
     * birthdayString.
     */
    private String birthdayStr;
    private String birthdayString;
    /**
     * An empty value or "0" means no avatar to hasAvatar; parseFromJson stores null in place of
     * "0".
     */
    private String lastChangeAvatar;
    private String avatarHash;
    private String customAvatar;
    private String cover;
    private String albums;
    /**
     * Filled lazily by getImages from albums, or set directly by setImageAlbum.
     */
    private ArrayList<ImageProfile> images;
    private int favorite;
    private int rosterState;
    private int addRoster;
    private int isNew;
    private int permission;
    private long lastSeen;
    private long lastActive;
    private long timestamp;
    private boolean available;
    private boolean mocha;
    private boolean stranger;
    private boolean checked;
    private boolean disabled;
    private boolean fixed;
    private int color;
    private String extra;

    public ContactModel() {
    }

    public String getId() {
        return numberId;
    }

    public void setId(String id) {
        this.numberId = id;
    }

    /**
     * Stores the numeric id as text, so setId(42) and setId("42") leave the same value.
     */
    public void setId(long id) {
        this.numberId = String.valueOf(id);
    }


    public String getNumberId() {
        return numberId;
    }

    public void setNumberId(String numberId) {
        this.numberId = numberId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Returns the contact id, not the number that getKey gives.
     */
    public String getContactKey() {
        return contactId;
    }



    // ---- number ----

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getNumber() {
        return phoneNumber;
    }

    public void setNumber(String number) {
        this.phoneNumber = number;
    }

    public String getJidNumber() {
        return phoneNumber;
    }

    public void setJidNumber(String jidNumber) {
        this.phoneNumber = jidNumber;
    }

    public String getJid() {
        return phoneNumber;
    }

    public void setJid(String jid) {
        this.phoneNumber = jid;
    }

    public String getMsisdn() {
        return phoneNumber;
    }


    public String getNumberInServer() {
        return phoneNumber;
    }

    /** The number as typed (an invite by number), else the contact's number: null only on header rows. */
    public String getRawNumber() {
        return rawNumber != null ? rawNumber : phoneNumber;
    }

    public void setRawNumber(String rawNumber) {
        this.rawNumber = rawNumber;
    }

    public String getDisplayNumber() {
        // Falls back to the server number until a formatted one is set.
        return displayNumber != null ? displayNumber : phoneNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getFormattedNumber() {
        return getDisplayNumber();
    }

    public String getNumberE164() {
        return numberE164;
    }

    public void setNumberE164(String numberE164) {
        this.numberE164 = numberE164;
    }

    public String getInternationalNumber() {
        // Gives the E164 form when one is set, otherwise the server number; isInNetwork checks
        // this value.
        return numberE164 != null ? numberE164 : phoneNumber;
    }

    public String getGlobalNumber() {
        return getInternationalNumber();
    }

    public String getNormalizedPhone() {
        return phoneNumber;
    }

    public Phonenumber.PhoneNumber getParsedNumber() {
        return parsedNumber;
    }

    public void setParsedNumber(Phonenumber.PhoneNumber parsedNumber) {
        this.parsedNumber = parsedNumber;
    }

    /** The number, which the lists, tables and server replies match by; setKey keeps the name's sort key. */
    public String getKey() {
        return phoneNumber;
    }

    public void setKey(String key) {
        this.key = key;
    }

    // ---- names ----

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        // TextUtils.isEmpty skips both null and "", so a name of "" with local name "An" gives
        // "An", and with neither set the display number is shown.
        if (!TextUtils.isEmpty(name)) return name;
        if (!TextUtils.isEmpty(localName)) return localName;
        return getDisplayNumber();
    }

    public void setDisplayName(String displayName) {
        this.name = displayName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setFullName(String fullName) {
        this.name = fullName;
    }

    public void setNickName(String nickname) {
        this.nickname = nickname;
    }

    public void setMsisdn(String msisdn) {
        this.phoneNumber = msisdn;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserName() {
        return username;
    }


    /** The name without accents, in lower case, for searching. */
    public String getNameUnicode() {
        return nameUnicode;
    }

    public void setNameUnicode(String nameUnicode) {
        this.nameUnicode = nameUnicode;
    }

    public void updateNameUnicode(String name) {
        if (name == null) {
            nameUnicode = null;
            return;
        }
        // NFD splits accented letters into a base letter plus combining marks, which \p{M} then
        // removes. đ and Đ have no such split, so they are swapped by hand. Example: "Đặng Văn"
        // becomes "Đang Van", then "Dang Van", then "dang van".
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        nameUnicode = plain.replace('đ', 'd').replace('Đ', 'D').toLowerCase();
    }

    public String getNameUnsigned() {
        // Computed once from getDisplayName and kept. When the display name is null it stays null
        // and is tried again on the next call.
        if (nameUnicode == null) updateNameUnicode(getDisplayName());
        return nameUnicode;
    }

    public String getNormalizedName() {
        return getNameUnsigned();
    }

    public String getSearchName() {
        return getNameUnsigned();
    }

    public String getSearchKey() {
        return getNameUnsigned();
    }

    // ---- status ----

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public String getText() {
        return status;
    }

    public int getStatusId() {
        return statusId;
    }

    public int getStatusHash() {
        return statusId;
    }

    public int getTextId() {
        return statusId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthdayStr() {
        return birthdayStr;
    }

    public void setBirthdayStr(String birthdayStr) {
        this.birthdayStr = birthdayStr;
        this.birthdayString = birthdayStr;
    }

    public String getBirthdayString() {
        return birthdayString;
    }

    public void setBirthdayString(String birthdayString) {
        this.birthdayString = birthdayString;
        this.birthdayStr = birthdayString;
    }

    public String getBirthday() {
        return birthdayString;
    }

    public boolean hasBirthday() {
        return !TextUtils.isEmpty(birthdayString);
    }

    // ---- avatar, cover, album ----

    public String getLastChangeAvatar() {
        return lastChangeAvatar;
    }

    public void setLastChangeAvatar(String lastChangeAvatar) {
        this.lastChangeAvatar = lastChangeAvatar;
    }



    public String getAvatar() {
        return lastChangeAvatar;
    }

    public void setAvatar(String avatar) {
        this.lastChangeAvatar = avatar;
    }

    public boolean hasAvatar() {
        return !TextUtils.isEmpty(lastChangeAvatar) && !"0".equals(lastChangeAvatar);
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public boolean isCustomAvatar() {
        return !TextUtils.isEmpty(customAvatar);
    }

    public String getCustomAvatar() {
        return customAvatar;
    }

    public int getColor() {
        return color;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /** The albums as the server sends them: a JSON array of {imageId, imageUrl}. */
    public String getAlbums() {
        return albums;
    }

    public void setAlbums(String albums) {
        this.albums = albums;
    }


    public ImageProfile getImageCover() {
        // Builds a new profile on every call, marked type 1 and uploaded; gives null when there is
        // no cover.
        if (TextUtils.isEmpty(cover)) return null;
        ImageProfile profile = new ImageProfile();
        profile.setImageUrl(cover);
        profile.setTypeImage(1);
        profile.setUploaded(true);
        return profile;
    }

    public ArrayList<ImageProfile> getImageAlbum() {
        // Parsed anew on every call, so each result is a fresh list with the time set to now.
        // Example: [{"imageId":"7","imageUrl":"u"}] gives one profile with id "7", url "u" and
        // type 2; a missing key reads as "" through optString.
        ArrayList<ImageProfile> list = new ArrayList<>();
        if (TextUtils.isEmpty(albums)) return list;
        try {
            JSONArray array = new JSONArray(albums);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ImageProfile profile = new ImageProfile();
                profile.setIdServerString(item.optString("imageId"));
                profile.setImageUrl(item.optString("imageUrl"));
                profile.setTypeImage(2);
                profile.setUploaded(true);
                profile.setTime(new Date().getTime());
                list.add(profile);
            }
        } catch (JSONException e) {
            // a malformed album string gives the images read so far
        }
        return list;
    }

    public void setImageAlbum(ArrayList<ImageProfile> album) {
        this.images = album;
    }

    /** The avatar's address key; kept as the hash the avatar loader reads. */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarHash = avatarUrl;
    }

    public ArrayList<ImageProfile> getImageProfiles() {
        return getImageAlbum();
    }

    public ArrayList<ImageProfile> getImages() {
        // The first call parses albums and keeps the list; a later setAlbums is not seen here
        // until setImageAlbum replaces the cache.
        if (images == null) images = getImageAlbum();
        return images;
    }

    // ---- address book and roster ----

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getRosterState() {
        return rosterState;
    }

    public void setRosterState(int rosterState) {
        this.rosterState = rosterState;
    }

    public int getAddRoster() {
        return addRoster;
    }

    public void setAddRoster(int addRoster) {
        this.addRoster = addRoster;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    /**
     * getPermissions and setPermissions share the permission field with getPermission and
     * setPermission.
     */
    public int getPermissions() {
        return permission;
    }

    public void setPermissions(int permissions) {
        this.permission = permissions;
    }


    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getLastActive() {
        return lastActive;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    // ---- kind of user ----

    public boolean isMocha() {
        // True when the flag is set or the state is 1; after parseFromJson both agree, but
        // setMocha(true) alone also counts.
        return mocha || state == 1;
    }

    public void setMocha(boolean mocha) {
        this.mocha = mocha;
    }

    /**
     * isMochaUser and the five checks below all return isMocha().
     */
    public boolean isMochaUser() {
        return isMocha();
    }

    public boolean isReeng() {
        return isMocha();
    }

    public boolean isReengUser() {
        return isMocha();
    }

    public boolean isOnMocha() {
        return isMocha();
    }

    public boolean isAppUser() {
        return isMocha();
    }

    public boolean isRegistered() {
        return isMocha();
    }

    /** A number that left the app (state 2, deactivated). */
    public boolean isMochaOutUser() {
        // Reads the raw flag, not isMocha, so a state of 2 with the flag set is not counted as
        // left.
        return !mocha && state == 2;
    }

    /**
     * Exactly the opposite of canChat.
     */
    public boolean isNotSupported() {
        return !isMocha() && !isInNetwork();
    }

    /** A number of the home network: the stored number (E164 or local) with the country prefix 670. */
    public boolean isInNetwork() {
        // Example: "+67077123456" or "67077123456" is in network, while a local form such as
        // "77123456" is not, unless an E164 form was set.
        String number = getInternationalNumber();
        if (number == null) return false;
        return number.startsWith("+670") || number.startsWith("670");
    }


    public boolean canChat() {
        return isMocha() || isInNetwork();
    }

    public boolean isStranger() {
        return stranger;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Clears the pick mark of the choose screens; buildLists runs it on every number, so what the
     * server told about the number (state, status...) must stay.
     */
    public void reset() {
        checked = false;
    }

    // ---- JSON of the contact service ----

    /**
     * Reads one entry of the server's contact list: cmsisdn, state, status, gender, birthdayStr,
     * lavatar ("0" = removed), cover, albums, permission, and the optional name. timestamp is the
     * time of the list.
     */
    public void parseFromJson(JSONObject object, long timestamp) {
        // Set first, so the timestamp is kept even when a later field fails to parse.
        this.timestamp = timestamp;
        try {
            // cmsisdn wins over msisdn, and msisdn is used only while the model has no number yet,
            // so re-parsing a model keeps its number unless cmsisdn is present. Keys missing from
            // the object keep their previous values.
            if (object.has("cmsisdn")) phoneNumber = object.getString("cmsisdn");
            if (object.has("msisdn") && phoneNumber == null) phoneNumber = object.getString("msisdn");
            if (object.has("name")) name = object.getString("name");
            if (object.has("state")) state = object.getInt("state");
            if (object.has("status")) status = object.getString("status");
            if (object.has("gender")) gender = object.getInt("gender");
            if (object.has("birthdayStr")) setBirthdayStr(object.getString("birthdayStr"));
            if (object.has("lavatar")) {
                String lavatar = object.getString("lavatar");
                lastChangeAvatar = "0".equals(lavatar) ? null : lavatar;
            }
            if (object.has("cover")) cover = object.getString("cover");
            if (object.has("albums")) albums = object.getString("albums");
            if (object.has("permission")) permission = object.getInt("permission");
            if (object.has("type")) type = object.getInt("type");
            // Runs only when every present field parsed. mocha is recomputed from state, including
            // a state kept from before when the key is absent; "state":1 ends with mocha true, and
            // any other state clears it.
            mocha = state == 1;
        } catch (JSONException e) {
            // the fields read before the bad one are kept
        }
    }

    /**
     * The entry sent to the contact service: the number and, for an address-book contact, its
     * name.
     */
    public JSONObject toJsonObject(boolean isAddressBook) {
        JSONObject object = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a model without a number is
            // sent without msisdn. For address-book entries a missing name goes out as "", and
            // type is always sent, 0 when never set.
            object.put("msisdn", phoneNumber);
            if (isAddressBook) object.put("name", name == null ? "" : name);
            object.put("type", type);
        } catch (JSONException e) {
            // not reached for these value types
        }
        return object;
    }

    @Override
    public boolean equals(Object o) {
        // Only the number counts: two models with the same number and different names are equal,
        // and two without a number are equal too.
        if (this == o) return true;
        if (!(o instanceof ContactModel)) return false;
        String other = ((ContactModel) o).phoneNumber;
        return phoneNumber == null ? other == null : phoneNumber.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the number alone, with 0 for none.
        return phoneNumber == null ? 0 : phoneNumber.hashCode();
    }

    @Override
    public String toString() {
        return "ContactModel{number=" + phoneNumber + ", name=" + name + ", contactId=" + contactId
                + ", state=" + state + ", status=" + status + "}";
    }
}
