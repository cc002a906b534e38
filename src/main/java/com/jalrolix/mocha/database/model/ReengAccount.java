/*
 * Holds the signed-in user's account: identity (user id, phone number, token and verified flag),
 * profile fields and a permission bit set. parseFromJson merges a server profile object into it,
 * and toJson builds the smaller object that is sent back. Region reads and writes go through
 * PhoneNumberHelper, which also stores the region and judges validity, and the normalized phone is
 * computed once through TextFormatUtils. A second set of accessors, noted further down, maps other
 * names onto the same fields.
 */
package com.jalrolix.mocha.database.model;

import android.text.Html;
import android.text.TextUtils;

import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReengAccount implements Serializable {
    public static final String TAG = "l";

    private long userId;
    private String phoneNumber;
    private String name;
    private String token;
    private String lastChangeAvatar;
    private boolean verified;
    private int gender = 1;
    private String status;

    private String birthday;
    private String region;
    private String birthdayStr;
    private String email;
    private String facebookId;
    private boolean needUpdate = false;
    private String cover;
    private ArrayList<ImageProfile> albums;
    /**
     * -1 until it is set; parseFromJson overwrites it whenever it gets past the album step, even
     * when no permission key is sent.
     */
    private int permissions = -1;

    private String normalizedPhone;

    public String getStatus() {
        // Strings over 100 characters are cut to their first 99 and stored back, so a
        // 150-character status becomes 99 characters, while one of exactly 100 is kept. The check
        // is repeated here because parseFromJson writes status without going through setStatus.
        if (status != null && status.length() > 100) {
            status = status.substring(0, 99);
        }
        return status;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setStatus(String status) {
        if (status != null && status.length() > 100) {
            status = status.substring(0, 99);
        }
        this.status = status;
    }

    /**
     * Merges only the keys present. The first JSONException is logged and ends parsing, so fields
     * before the failing key are updated and the rest, permissions included, keep their old
     * values.
     */
    public void parseFromJson(JSONObject object) {

        try {
            // Goes through setName so that HTML in the name is decoded.
            if (object.has("name"))
                setName(object.getString("name"));
            if (object.has("gender"))
                gender = object.getInt("gender");
            if (object.has("birthday"))
                this.birthday = object.getString("birthday");
            if (object.has("status"))
                status = object.getString("status");
            if (object.has("lavatar")) {
                // truong cho thay doi avatar
                String lavatar = object.getString("lavatar");
                // The string "0" clears lastChangeAvatar to null; any other value is stored as
                // given.
                if (lavatar != null && lavatar.equals("0")) {
                    lastChangeAvatar = null;
                } else {
                    lastChangeAvatar = lavatar;
                }
            }

            if (object.has("birthdayStr"))
                this.birthdayStr = object.getString("birthdayStr");

            if (object.has("cover")) this.cover = object.getString("cover");

            // A present key always replaces the list, even with an empty array. Each item becomes
            // an uploaded ImageProfile of type 2 stamped with the current time; an item missing
            // imageId or imageUrl throws and leaves only the items added so far.
            if (object.has("albums")) {
                this.albums = new ArrayList<>();
                JSONArray array = object.getJSONArray("albums");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        if (item != null) {
                            ImageProfile profile = new ImageProfile();
                            profile.setIdServerString(item.getString("imageId"));
                            profile.setImageUrl(item.getString("imageUrl"));
                            profile.setTypeImage(2);
                            profile.setUploaded(true);
                            profile.setTime(new Date().getTime());
                            albums.add(profile);
                        }
                    }
                }
            }

            // Defaults to 1 when no permission key is sent, and hideStrangleHistory equal to 1
            // sets bit 1 (the shift binds tighter than |, so this is per | 2). Example: no
            // permission and hide 1 gives 3, permission 4 and hide 1 gives 6, and permission 2 and
            // hide 1 stays 2.
            int per = 1;
            if (object.has("permission")) per = object.getInt("permission");
            if (object.has("hideStrangleHistory")) {
                if (object.getInt("hideStrangleHistory") == 1) per = per | 1 << 1;
            }
            this.permissions = per;

        } catch (JSONException e) {
            AppLogger.error(TAG, "getJsonObject", e);
        }
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public long getUserId() {
        return userId;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setNeedUpdate(boolean needupdate) {
        this.needUpdate = needupdate;
    }

    public int getUserIdInt() {
        // The cast keeps the low 32 bits, so an id of 2147483648 comes back as -2147483648.
        return (int) userId;
    }

    public void setName(String name) {
        if (name != null) {
            // Html.fromHtml drops tags and decodes entities, so "A &amp; B" is stored as "A & B";
            // null stays null.
            name = Html.fromHtml(name).toString();
        }
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setLastChangeAvatar(String lastChangeAvatar) {
        this.lastChangeAvatar = lastChangeAvatar;
    }

    public String getName() {
        // A null name is replaced by an empty string and kept, so callers never get null here.
        if (name == null) name = "";
        return name;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getToken() {
        return token;
    }

    public void setRegion(String region) {
        // Null or empty becomes "VN", and every call also saves the region through
        // PhoneNumberHelper.
        if (TextUtils.isEmpty(region))
            region = "VN";
        this.region = region;
        PhoneNumberHelper.getInstance().saveRegion(region);
    }

    public String getLastChangeAvatar() {
        return lastChangeAvatar;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setBirthdayStr(String birthdayStr) {
        this.birthdayStr = birthdayStr;
    }

    public boolean isAccountValid() {
        return PhoneNumberHelper.getInstance().isAccountValid(this);
    }

    public int getGender() {
        return gender;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthday() {
        return birthday;
    }

    public long getBirthdayMillis() {
        try {
            // Expects a decimal number, so "12345" gives 12345; a null or non-numeric birthday is
            // logged and gives -1.
            return Long.parseLong(birthday);
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, "NumberFormatException", e);
        } catch (NullPointerException e) {
            AppLogger.error(TAG, "NullPointerException", e);
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        }
        return -1;
    }

    public String getRegion() {
        // A read can write: an empty region is set to "VN" through setRegion, which also saves it.
        if (TextUtils.isEmpty(region)) {
            setRegion("VN");
        }
        return region;
    }

    public String getBirthdayStr() {
        return birthdayStr;
    }

    public String getEmail() {
        return email;
    }

    public boolean needsUpdate() {
        return needUpdate;
    }

    /**
     * The name is added only when non-null and facebook_id only when non-empty, while gender is
     * always added. org.json's put with a null value removes the key, so a null birthday or
     * birthdayStr is left out. A JSONException is logged and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject objectUser = new JSONObject();
        try {
            if (name != null)
                objectUser.put("name", name);
            objectUser.put("gender", gender);
            objectUser.put("birthday", birthday);
            objectUser.put("birthdayStr", birthdayStr);
            if (!TextUtils.isEmpty(facebookId)) {
                objectUser.put("facebook_id", facebookId);
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "getJsonObject", e);
        }
        return objectUser;
    }

    public ArrayList<ImageProfile> getAlbums() {
        return albums;
    }

    public int getPermissions() {
        return permissions;
    }

    public String getCover() {
        return cover;
    }

    // Names the callers and MyAccountDao use for the fields above: active is verified, the id is
    // the user id, msisdn and jid number are the phone number, the region code is the region.
    private String avatarPath;
    /**
     * Together with avatarPath, this decides isAvatarPending.
     */
    private boolean needUpload = false;
    private int statusId;

    public long getId() {
        return userId;
    }

    public void setId(long id) {
        this.userId = id;
    }

    public boolean isActive() {
        return verified;
    }

    public void setActive(boolean active) {
        this.verified = active;
    }

    public String getMsisdn() {
        return phoneNumber;
    }

    public String getJidNumber() {
        return phoneNumber;
    }

    public String getRegionCode() {
        // Goes through getRegion, so it defaults to "VN" and may save that value.
        return getRegion();
    }

    public void setRegionCode(String regionCode) {
        setRegion(regionCode);
    }

    public String getAvatarLastChange() {
        return lastChangeAvatar;
    }

    public void setAvatarLastChange(String avatarLastChange) {
        this.lastChangeAvatar = avatarLastChange;
    }

    public String getAvatarVersion() {
        return lastChangeAvatar;
    }

    public String getBirthdayString() {
        return birthdayStr;
    }

    public void setBirthdayString(String birthdayString) {
        this.birthdayStr = birthdayString;
    }

    public long getBirthdayTime() {
        return getBirthdayMillis();
    }

    public int getPermission() {
        return permissions;
    }

    public void setPermission(int permission) {
        this.permissions = permission;
    }

    /** A new avatar picked on this device, waiting to be uploaded. */
    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public boolean isNeedUpload() {
        return needUpload;
    }

    public void setNeedUpload(boolean needUpload) {
        this.needUpload = needUpload;
    }

    public boolean isAvatarPending() {
        // True only when needUpload is set and avatarPath is non-empty.
        return needUpload && !TextUtils.isEmpty(avatarPath);
    }

    public String getText() {
        // Returns status as stored, without the 100-character cap that getStatus applies.
        return status;
    }

    public int getTextId() {
        return statusId;
    }

    public int getStatusId() {
        return statusId;
    }

    /** A number of the home network (country prefix 670). */
    public boolean isInNetwork() {
        // A null phone number gives false. Otherwise a "+670" or "670" prefix is enough, and so is
        // a region field equal to "TL"; the field is read directly, so the "VN" default of
        // getRegion doesn't apply, and "+84901" with region "TL" gives true.
        if (phoneNumber == null) return false;
        return phoneNumber.startsWith("+670") || phoneNumber.startsWith("670") || "TL".equals(region);
    }

    public boolean isMochaOutEnabled() {
        return isInNetwork();
    }

    @Override
    public String toString() {
        return "ReengAccount{" + "id=" + userId + ", phoneNumber='" + phoneNumber + '\'' + ", name='" + name + '\'' +
                ", token='" + token + '\'' + ", lastChangeAvatar='" + lastChangeAvatar + '\'' + ", permission='" +
                permissions + '\'' + '}';
    }

    public String getNormalizedPhone() {
        if (TextUtils.isEmpty(normalizedPhone)) {
            // Computed from phoneNumber only while the cached value is empty; later calls return
            // the cached string.
            normalizedPhone = TextFormatUtils.hashDecodedUrl(phoneNumber);
        }
        return normalizedPhone;
    }

}
