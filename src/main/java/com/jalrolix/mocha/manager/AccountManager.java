/*
 * Keeps the signed-in user's account in memory and in step with its database row and a shared
 * preferences file. getCurrentUser loads the account lazily through the DAO unless init or
 * createUser already did. Each updateAccount writes the row and recomputes the dialing prefix from
 * the region. VIP, CBNV, call mode and language sit in fields mirrored into preferences, while
 * jid, reset token and UI flags live only in memory. Unregistering and resetting wipe local tables
 * and the whole preferences file, and within this class listeners are notified only from
 * setVipInfo.
 */
package com.jalrolix.mocha.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.dao.BlockNumberDao;
import com.jalrolix.mocha.database.dao.ContactDao;
import com.jalrolix.mocha.database.dao.EventMessageDao;
import com.jalrolix.mocha.database.dao.MessageDao;
import com.jalrolix.mocha.database.dao.MyAccountDao;
import com.jalrolix.mocha.database.dao.NonContactDao;
import com.jalrolix.mocha.database.dao.OfficialAccountDao;
import com.jalrolix.mocha.database.dao.PhoneNumberDao;
import com.jalrolix.mocha.database.dao.StickerDao;
import com.jalrolix.mocha.database.dao.StrangerDao;
import com.jalrolix.mocha.database.dao.ThreadDao;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.listener.RefreshListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.network.fileTransfer.AvatarUploadTask;

import java.io.File;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * manager account
 */
public class AccountManager {
    private static final String TAG = "t";
    private SharedPreferences preferences;
    private ApplicationController application;
    /**
     * Cached account; stays null until loadUser or createUser fills it, and loadUser leaves it
     * null when no account row exists.
     */
    private ReengAccount currentUser;
    /**
     * Set only from the user's own presence and never persisted, so it is empty again after a
     * process restart.
     */
    private String jid;
    private String resetToken;
    /**
     * Returned by isCbnv and set only through setCbnvFlagValue; not persisted and independent of
     * cbnvEnabled, which comes from the server config.
     */
    private boolean cbnvFlag = false;
    private boolean syncEnabled = true;
    private MyAccountDao userDao;
    private CopyOnWriteArrayList<RefreshListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guards the lazy load in getCurrentUser; init, createUser and the lazy path set it, and only
     * the constructor clears it.
     */
    private boolean loaded = false;
    /**
     * Dialing prefix from updateCountryCode: "0" for an empty or "VN" region, otherwise "+" and
     * the region's calling code.
     */
    private String countryCode;
    private String language;
    private boolean vip = false;
    /**
     * Raw VIP value from the server; vip is true only when it equals 1.
     */
    private int vipInfo;
    private AvatarUploadTask avatarUploadTask;
    private boolean cbnvEnabled = false;
    /**
     * -1 until server config arrives; isEnableMusicRoom treats only 1 as enabled.
     */
    private int callMode = -1;
    private boolean updateDialogShown = false;
    private boolean avatarChanging = false;
    /**
     * Device language captured by updateSystemLanguage, kept apart from language, which is the
     * user's saved choice.
     */
    private String systemLanguage;

    public AccountManager(ApplicationController mApplicationController) {
        this.application = mApplicationController;
        // Same file SpamLockManager uses, so clearPreferences also lifts its lock.
        preferences = application.getSharedPreferences("com.jalrolix.reeng.app",
                Context.MODE_PRIVATE);
        loaded = false;
        // No saved choice falls back to the device language. The DAO is not created here, so init
        // must run before any call that reads or writes the account.
        language = preferences.getString("PREF_SETTING_LANGUAGE_MOCHA", getDeviceLanguage());
    }

    /**
     * Wipes the account's local tables: messages, threads, events, contacts and phone numbers via
     * clearUserData, blocked numbers, strangers, non-contacts, sticker history and data, and
     * official accounts. The account row itself is left for resetUser.
     */
    private void clearDatabases(ApplicationController application) {

        MessageDao.getInstance(application).deleteAllMessages();
        ThreadDao.getInstance(application).deleteAllThreads();
        EventMessageDao.getInstance(application).deleteAllEventMessages();
        clearUserData(application);
        BlockNumberDao.getInstance(application).deleteAll();
        StrangerDao.getInstance(application).deleteAllStrangers();
        NonContactDao.getInstance(application).deleteAllNonContacts();
        StickerDao stickerDao = StickerDao.getInstance(application);
        stickerDao.deleteAllRecentItems();
        stickerDao.deleteAllStickerData();
        OfficialAccountDao.getInstance(application).deleteAllOfficialAccount();
    }

    /**
     * Contact-side wipe; resetUser calls it alone, so messages and threads outlive a reset but not
     * an unregister.
     */
    private void clearUserData(ApplicationController application) {
        ContactDao.getInstance(application).deleteAllContacts();
        PhoneNumberDao.getInstance(application).deleteAllPhoneNumber();
        BlockNumberDao.getInstance(application).deleteAll();
    }

    /**
     * Clears the whole "com.jalrolix.reeng.app" file: language, VIP, call mode, SSL and the spam
     * lock state SpamLockManager keeps there. commit() writes synchronously, and any failure is
     * only logged.
     */
    private void clearPreferences(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                    "com.jalrolix.reeng.app", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            AppLogger.warn(TAG, "clear preference" + e);
        }
    }

    /**
     * update the dialing prefix from the account region
     */
    private void updateCountryCode() {
        // getCountryCodeValue already turns a missing account or empty region into "VN", so the
        // empty check is only a guard. For a region such as "TL", the prefix is "+" followed by
        // the calling code getPhoneUtil reports for it.
        String region = getCountryCodeValue();
        if (TextUtils.isEmpty(region) || "VN".equals(region)) {
            countryCode = "0";
        } else {
            countryCode = "+" + application.getPhoneUtil().getCountryCodeForRegion(region);
        }
    }

    /**
     * Creates the DAO that loadUser and the update methods rely on, then loads the user, derives
     * the prefix, captures the device language and restores VIP, CBNV and call mode from
     * preferences. loaded is set last, so getCurrentUser does not load again.
     */
    public void init() {
        userDao = MyAccountDao.getInstance(application);
        loadUser();
        updateCountryCode();
        updateSystemLanguage();
        vipInfo = preferences.getInt("PREF_MOCHA_USER_VIP_INFO", 0);
        vip = vipInfo == 1;
        cbnvEnabled = preferences.getBoolean("PREF_MOCHA_USER_CBNV", false);
        callMode = preferences.getInt("PREF_MOCHA_ENABLE_CALL", -1);
        loaded = true;
    }

    public void unregister(Context context) throws org.jivesoftware.smack.XMPPException {
        // The deactivation presence is sent first; if sending throws, the exception leaves before
        // any local data is cleared.
        XmppConnectionManager connectionManager = application.getNetworkManager();
        org.jivesoftware.smack.c.Presence presence = new org.jivesoftware.smack.c.Presence(org.jivesoftware.smack.c.Presence.PresenceType.unavailable);
        presence.setStatus("unregister");
        presence.setSubType(org.jivesoftware.smack.c.Presence.SubType.deactive);
        connectionManager.sendPacket(presence);
        clearDatabases(application);
        clearPreferences(context);
        // resetUser still finds the cached account and marks its row unverified, since
        // clearDatabases does not touch the account table.
        resetUser(context);
    }

    /**
     * Persists synchronously and, unlike updateAccountConfig, notifies listeners.
     */
    public void setVipInfo(int vipInfo) {
        AppLogger.warn(TAG, "setVipInfo----: " + vipInfo);
        this.vipInfo = vipInfo;
        vip = (vipInfo == 1);
        preferences.edit().putInt("PREF_MOCHA_USER_VIP_INFO", vipInfo).commit();
        notifyListeners();
    }

    /**
     * cbnv is true only for 1 and vip only for vipInfo 1, while enableCall is kept raw as
     * callMode. The SSL value has no field and is only written. All four values go out in one
     * synchronous commit.
     */
    public void updateAccountConfig(int vipInfo, int cbnv, int enableCall, int enableSsl) {
        cbnvEnabled = (cbnv == 1);
        this.vipInfo = vipInfo;
        vip = (vipInfo == 1);
        callMode = enableCall;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREF_MOCHA_USER_CBNV", cbnvEnabled);
        editor.putInt("PREF_MOCHA_USER_VIP_INFO", vipInfo);
        editor.putInt("PREF_MOCHA_ENABLE_CALL", enableCall);
        editor.putInt("PREF_MOCHA_ENABLE_SSL", enableSsl);
        editor.commit();
    }
    /**
     * manager list
     */
    public void addListener(RefreshListener listener) {
        // The contains check keeps one entry per listener. CopyOnWriteArrayList iterates over a
        // snapshot, so a listener may remove itself inside onRefresh.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RefreshListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
    /**
     * Writes the key updateAccountConfig also fills; nothing in this class reads it back.
     */
    public void setSslState(int status){
        preferences.edit().putInt("PREF_MOCHA_ENABLE_SSL",status).commit();
    }
    public void resetUser(Context context) {
        // With no cached account, nothing is cleared, not even preferences.
        if (currentUser == null) {
            return;
        }
        // An unverified account with an empty token makes hasCountryCode and isValidAccount return
        // false. The vip, callMode and language fields keep their values after the preferences are
        // cleared, until init runs again.
        currentUser.setVerified(false);
        currentUser.setToken("");
        userDao.updateMyAccount(currentUser);
        clearUserData(application);
        clearPreferences(context);
    }

    public void createUser(Context context, String userPhoneNumber,
                           String regionCode) {
        // Any empty region becomes "VN", so updateCountryCode yields the "0" prefix.
        if (TextUtils.isEmpty(regionCode)) {
            // default region code.
            regionCode = "VN";
        }
        currentUser = new ReengAccount();
        currentUser.setPhoneNumber(userPhoneNumber);
        currentUser.setRegion(regionCode);
        currentUser.setVerified(false);
        // Permissions 1 sets bit 1 only, so isCallAllowed is true and isSecondaryEnabled false for
        // a new account.
        currentUser.setPermissions(1);
        updateCountryCode();
        // Setting loaded makes getCurrentUser keep this object instead of rereading the row.
        loaded = true;
        userDao.insertMyAccount(currentUser);
    }

    /**
     * Replaces the cached account with the given object, writes it and recomputes the prefix in
     * case the region changed. Every account change in this class goes through here.
     */
    public void updateAccount(ReengAccount account) {
        currentUser = account;
        userDao.updateMyAccount(account);
        updateCountryCode();
    }

    public void handleUpdateInfo(org.jivesoftware.smack.c.Presence presence) {
        // The part before "@" must equal the stored phone number, e.g. "12345@host/res" gives
        // "12345"; presences from anyone else change nothing.
        String resource = presence.getFrom().split("@")[0].trim();
        if (!TextUtils.isEmpty(resource)) {
            ReengAccount account = getCurrentUser();
            if (account != null) {
                String msisdn = account.getPhoneNumber();
                boolean isMyPresence = resource.equals(msisdn);
                if (isMyPresence) {
                    // Only values present in the presence are copied, so a null name, birthday or
                    // status keeps the stored one.
                    String status = presence.getName();
                    if (status != null) {
                        account.setName(status);
                    }
                    String birth_day = presence.getBirthday();
                    if (birth_day != null) {
                        account.setBirthdayStr(birth_day);
                    }
                    String s = presence.getStatusText();
                    if (s != null) {
                        account.setStatus(s);
                    }
                    updateAccount(account);
                }
            }
        }
    }

    public void setCbnvFlagValue(boolean flag) {
        cbnvFlag = flag;
    }

    /**
     * Unlike setCbnvFlagValue, this toggles bit 1 of the stored permissions, the bit isCallAllowed
     * reads. Example: 2 with on gives 3, and 3 with off gives 2. When permissions is -1, off gives
     * -2. Both checks then read bits instead of the -1 case, so calls are refused and secondary
     * becomes enabled.
     */
    public void setCbnvFlag(boolean on) {
        ReengAccount currentUser = getCurrentUser();
        if (currentUser != null) {
            int oldPermission = currentUser.getPermissions();
            int newPermission = on ? oldPermission
                    | 1
                    : oldPermission & ~1;
            currentUser.setPermissions(newPermission);
            updateAccount(currentUser);
        }

    }

    /**
     * Same pattern on bit 2, which isSecondaryEnabled reads: 1 with on gives 3, and 3 with off
     * gives 1.
     */
    public void setSecondaryFlag(boolean on) {
        ReengAccount currentUser = getCurrentUser();
        if (currentUser != null) {
            int oldPermission = currentUser.getPermissions();
            int newPermission = on ? oldPermission
                    | 2
                    : oldPermission & ~2;
            currentUser.setPermissions(newPermission);
            updateAccount(currentUser);
        }
    }

    public void uploadAvatar(String path) {
        // An empty path does nothing. A running upload is cancelled first, so only the latest
        // picture is sent.
        if (!TextUtils.isEmpty(path)) {
            PreferenceManager prefsManager = PreferenceManager
                    .getInstance(application);
            boolean highRatio = prefsManager.isHighResolution();
            AppLogger.info(TAG, "upload anh IMAGE_AVATAR sau khi crop");
            if (avatarUploadTask != null) {
                avatarUploadTask.cancel(true);
                avatarUploadTask = null;
            }
            // Saved under the profile folder at high or normal resolution per preferences. The
            // saved path goes into the account's email field with needUpdate set, and the row is
            // written before the upload starts.
            String avatarPath = MessageHelper.saveProfileImage(path,
                    "/.Profile", highRatio);
            ReengAccount myAccount = getCurrentUser();
            myAccount.setNeedUpdate(true);
            myAccount.setEmail(avatarPath);
            updateAccount(myAccount);
            avatarUploadTask = new AvatarUploadTask(application, avatarPath);
            // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
            // executor keeps the upload from queueing behind other tasks.
            if (DeviceUtils.isHoneycombOrLater())
                avatarUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else avatarUploadTask.execute();
        }
    }

    public void setJidFromPresence(org.jivesoftware.smack.c.Presence presence) {
        // Same own-number match as handleUpdateInfo. The jid is kept only in memory.
        String resource = presence.getFrom().split("@")[0].trim();
        if (!TextUtils.isEmpty(resource)) {
            ReengAccount account = getCurrentUser();
            if (account != null) {
                String msisdn = account.getPhoneNumber();
                boolean isMyPresence = resource.equals(msisdn);
                if (isMyPresence) {
                    setJid(presence.getJid());
                }
            }
        }
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setSyncEnabled(boolean on) {
        syncEnabled = on;
    }

    public boolean isCbnv() {
        return cbnvFlag;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setResetToken(String token) {
        resetToken = token;
    }

    public String getJid() {
        return jid;
    }

    public String getResetToken() {
        return resetToken;
    }

    public boolean hasCountryCode() {
        // Called for its lazy-load side effect, since the field is read directly afterward. True
        // only for a verified account with a non-empty token.
        getCurrentUser();
        if (currentUser == null || !currentUser.isVerified()) {
            return false;
        }
        return !TextUtils.isEmpty(currentUser.getToken());
    }

    /**
     * After the first load the cached object is returned, so later changes to the row by other
     * code are not seen until loadUser runs again.
     */
    public ReengAccount getCurrentUser() {
        if (!loaded) {
            loadUser();
            updateCountryCode();
            loaded = true;
        }
        return currentUser;
    }

    public void loadUser() {
        currentUser = userDao.getCurrentAccount();
        // A stored account without a region gets "VN" and is written back at once, which also
        // refreshes the prefix.
        if (currentUser != null && TextUtils.isEmpty(currentUser.getRegion())) {
            currentUser.setRegion("VN");
            updateAccount(currentUser);
        }
    }

    /**
     * @return the userNumber
     */
    public String getUserNumber() {
        if (currentUser != null) {
            return currentUser.getPhoneNumber();
        } else {
            return null;
        }
    }

    /**
     * get nick name
     */
    public String getNickname() {
        if (currentUser != null) {
            return currentUser.getName();
        } else {
            return null;
        }
    }

    /**
     * Returns the region code, not a dialing prefix.
     */
    public String getCountryCodeValue() {
        if (currentUser != null) {
            if (!TextUtils.isEmpty(currentUser.getRegion())) {
                return currentUser.getRegion();
            }
            return "VN";
        }
        return "VN";
    }

    public String getRegion() {
        if (currentUser != null) {
            // Returns the account token; getToken and getUserKey delegate here.
            return currentUser.getToken();
        } else {
            return null;
        }
    }

    public String getSecondaryId() {
        if (currentUser != null) {
            return currentUser.getLastChangeAvatar();
        } else {
            return null;
        }
    }

    public void clearThumbnailCache() {
        String cpThumDir = AppConstants.StoragePaths.externalDir + "/.cpthumbs";
        File cpThumbs = new File(cpThumDir);
        // listFiles returns null when the folder is missing or unreadable, which ends the method.
        // Only direct children are deleted, and failed deletes are ignored.
        File[] files = cpThumbs.listFiles();
        if (files == null) {
            return;
        }
        int count = files.length;
        for (int i = 0; i < count; i++) {
            if (files[i].exists()) {
                files[i].delete();
            }
        }
    }

    public String getDeviceLanguage() {
        // Yields the default locale's language code such as "en", and "vi" when that code is empty
        // or the lookup throws MissingResourceException.
        try {
            Locale local = Locale.getDefault();
            if (!TextUtils.isEmpty(local.getLanguage())) {
                return local.getLanguage();
            } else {
                return "vi";
            }
        } catch (MissingResourceException e) {
        }
        return "vi";
    }

    public boolean isVietnam() {
        ReengAccount account = getCurrentUser();
        if (account != null) {
            // Compared as stored, so unlike getCountryCodeValue an empty region does not count as
            // "VN".
            String region = account.getRegion();
            return "VN".equals(region);
        }
        return false;
    }

    public boolean isTimorLeste() {
        ReengAccount account = getCurrentUser();
        if (account != null) {
            String region = account.getRegion();
            return "TL".equals(region);
        }
        return false;
    }
    public String getSystemLanguage() {
        return systemLanguage;
    }

    /**
     * getSystemLanguage returns this cached value, so a device locale change shows only after this
     * runs again.
     */
    public void updateSystemLanguage() {
        systemLanguage = getDeviceLanguage();
    }
    /**
     * get permission call
     */
    public boolean isCallAllowed() {
        ReengAccount account = getCurrentUser();
        if (account != null) {
            // -1 grants calls outright; otherwise bit 1 decides. For example, 1 and 3 allow calls
            // while 0 and 2 do not, and no account gives false.
            if (account.getPermissions() == -1) {
                return true;
            } else if ((account.getPermissions() & 1)
                    == 1) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    public boolean isSecondaryEnabled() {
        ReengAccount account = getCurrentUser();
        if (account != null) {
            // Here -1 means disabled, unlike in isCallAllowed; otherwise bit 2 decides, so 2 and 3
            // enable it.
            if (account.getPermissions() == -1) {
                return false;
            } else if ((account.getPermissions() & 2)
                    == 2) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void setLanguageCode(String lang) {
        this.language = lang;
        // getLanguageCode returns this cached value, while loadSavedLanguage rereads preferences.
        preferences.edit().putString("PREF_SETTING_LANGUAGE_MOCHA", language).commit();
    }

    public String getLanguageCode() {
        return language;
    }

    public String loadSavedLanguage() {
        // Rereads preferences on every call. After clearPreferences it returns the device language
        // while getLanguageCode still holds the old choice.
        return preferences.getString("PREF_SETTING_LANGUAGE_MOCHA", getDeviceLanguage());
    }

    public boolean isVip() {
        return vip;
    }

    /**
     * Runs onRefresh synchronously on the calling thread for each registered listener.
     */
    public void notifyListeners() {
        if (listeners != null && !listeners.isEmpty()) {
            for (RefreshListener listener : listeners) {
                listener.onRefresh();
            }
        }
    }


    /*
     * The account under the names the other screens use.
     */
    public ReengAccount getCurrentAccount() {
        return getCurrentUser();
    }

    public String getJidNumber() {
        return getUserNumber();
    }

    public String getMyNumber() {
        return getUserNumber();
    }

    public String getMsisdn() {
        return getUserNumber();
    }

    public String getPhoneNumber() {
        return getUserNumber();
    }

    public String getCurrentNumber() {
        return getUserNumber();
    }

    public String getUserMsisdn() {
        return getUserNumber();
    }

    public String getUserId() {
        return getUserNumber();
    }

    public String getUserName() {
        return getNickname();
    }

    /**
     * The token (getRegion returns it, see there).
     */
    public String getToken() {
        return getRegion();
    }

    public String getUserKey() {
        return getRegion();
    }

    public String getRegionCode() {
        return getCountryCodeValue();
    }

    public String getCurrentLanguage() {
        return getLanguageCode();
    }

    /**
     * Signed in: verified and holding a token.
     */
    public boolean isValidAccount() {
        return hasCountryCode();
    }

    public void saveUser(ReengAccount account) {
        updateAccount(account);
    }

    public void updateReengAccount(ReengAccount account) {
        updateAccount(account);
    }

    /**
     * The server refused the token (401/409): the account is left unverified without token.
     */
    public void lockAccount(ApplicationController app) {
        // The application object serves as the Context that clearPreferences needs.
        resetUser(app);
    }

    /**
     * Set before the avatar picker or camera opens; the new picture is the user's avatar.
     */
    public void beginAvatarChange() {
        avatarChanging = true;
    }

    public boolean isAvatarChanging() {
        return avatarChanging;
    }

    /**
     * The one-time reset token is spent once the profile has been sent.
     */
    public void clearSession() {
        resetToken = null;
    }

    /**
     * Music rooms ("call" in the server's settings, fourth value of the SASL success).
     */
    public boolean isEnableMusicRoom() {
        // Only 1 enables it; the default -1 and 0 do not.
        return callMode == 1;
    }

    public boolean isValidRevision() {
        // Defaults to true when the key was never written or the file was cleared.
        return preferences.getBoolean("PREF_REVISION_VALID", true);
    }

    public String getUpdateTitle() {
        // Falls back to the app name string resource when no title is stored.
        return preferences.getString("PREF_UPDATE_TITLE", application.getString(R.string.app_name));
    }

    public String getUpdateMessage() {
        return preferences.getString("PREF_UPDATE_MESSAGE", "");
    }

    public boolean isUpdateDialogShown() {
        return updateDialogShown;
    }

    /**
     * Kept only in memory, so it is false again after a process restart.
     */
    public void setUpdateDialogShown(boolean updateDialogShown) {
        this.updateDialogShown = updateDialogShown;
    }

    /**
     * A package_info presence offers a data pack: its payload is kept and the data pack row shows
     * in the settings.
     */
    public void handlePackageInfo(org.jivesoftware.smack.c.Presence presence) {
        // apply writes asynchronously, unlike the commits elsewhere in this class;
        // isDataPackVisible reads the flag back.
        preferences.edit().putBoolean("PREF_DATA_PACK_VISIBLE", true)
                .putString("PREF_DATA_PACK_INFO", presence.getData()).apply();
    }

    public boolean isDataPackVisible() {
        return preferences.getBoolean("PREF_DATA_PACK_VISIBLE", false);
    }

    public void setTrackingDisabled(boolean disabled) {
        // The tracking setters keep nothing in fields and use apply; clearPreferences removes
        // their keys with everything else.
        preferences.edit().putBoolean("PREF_TRACKING_DISABLED", disabled).apply();
    }

    public void setTrackingId(String trackingId) {
        preferences.edit().putString("PREF_TRACKING_ID", trackingId).apply();
    }

    public void setTrackingKey(String trackingKey) {
        preferences.edit().putString("PREF_TRACKING_KEY", trackingKey).apply();
    }
}
