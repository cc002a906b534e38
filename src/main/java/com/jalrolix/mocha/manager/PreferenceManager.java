/*
 * Keeps the user's settings as booleans in one private SharedPreferences file, reached through a
 * single process-wide instance. Each stored setting has a getter and setter pair with its own
 * default. Alias getters read through those pairs, some inverted, so screens that name a setting
 * differently still share one key. Per-thread settings put the thread id into the key.
 */
package com.jalrolix.mocha.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings (notifications, chat, media, privacy), kept in the app preferences
 * "com.jalrolix.reeng.app". Several screens read the same setting under other names; those
 * names read the same key.
 */
public class PreferenceManager {
    /**
     * Created once by getInstance and then shared by every caller.
     */
    private static PreferenceManager instance;
    private Context applicationContext;
    private SharedPreferences preferences;

    private PreferenceManager(Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to an activity. When getApplicationContext returns null, the given context is used as
        // is.
        applicationContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        preferences = applicationContext.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create one instance. Only the first call's
     * context is used; contexts passed later are ignored.
     */
    public static synchronized PreferenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceManager(context);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The notification settings (display, ringtone, vibrate, preview, popup, unlock) default to
     * true until a setter has stored a value.
     */
    public boolean isDisplayNotify() {
        return preferences.getBoolean("PREF_SETTING_DISPLAY_NOTIFY", true);
    }

    public void setDisplayNotify(boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the getters see the new value immediately.
        preferences.edit().putBoolean("PREF_SETTING_DISPLAY_NOTIFY", value).apply();
    }

    public boolean isRingtone() {
        return preferences.getBoolean("PREF_SETTING_RINGTONE", true);
    }

    public void setRingtone(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_RINGTONE", value).apply();
    }

    public boolean isVibrate() {
        return preferences.getBoolean("PREF_SETTING_VIBRATE", true);
    }

    public void setVibrate(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_VIBRATE", value).apply();
    }

    public boolean isPreviewMsg() {
        return preferences.getBoolean("PREF_SETTING_PREVIEW_MSG", true);
    }

    public void setPreviewMsg(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_PREVIEW_MSG", value).apply();
    }

    public boolean isMsgPopup() {
        return preferences.getBoolean("PREF_SETTING_MSG_POPUP", true);
    }

    public void setMsgPopup(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_MSG_POPUP", value).apply();
    }

    public boolean isEnableUnlock() {
        return preferences.getBoolean("PREF_SETTING_ENABLE_UNLOCK", true);
    }

    public void setEnableUnlock(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_ENABLE_UNLOCK", value).apply();
    }

    public boolean isEnableSeen() {
        return preferences.getBoolean("PREF_SETTING_ENABLE_SEEN", true);
    }

    public void setEnableSeen(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_ENABLE_SEEN", value).apply();
    }

    public boolean isAutoPlaySticker() {
        return preferences.getBoolean("PREF_SETTING_AUTO_PLAY_STICKER", true);
    }

    public void setAutoPlaySticker(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_AUTO_PLAY_STICKER", value).apply();
    }

    public boolean isHighImageQuality() {
        // Defaults to false, so a fresh install has isOptimizeImage true and images are
        // recompressed.
        return preferences.getBoolean("PREF_SETTING_HIGH_IMAGE_QUALITY", false);
    }

    public void setHighImageQuality(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_HIGH_IMAGE_QUALITY", value).apply();
    }

    public boolean isKeyboardSend() {
        // Defaults to false.
        return preferences.getBoolean("PREF_SETTING_KEYBOARD_SEND", false);
    }

    public void setKeyboardSend(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_KEYBOARD_SEND", value).apply();
    }

    public boolean isShowMedia() {
        return preferences.getBoolean("PREF_SETTING_SHOW_MEDIA", true);
    }

    public void setShowMedia(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_SHOW_MEDIA", value).apply();
    }

    public boolean isPlayMusicInRoom() {
        return preferences.getBoolean("PREF_SETTING_PLAY_MUSIC_IN_ROOM", true);
    }

    public void setPlayMusicInRoom(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_PLAY_MUSIC_IN_ROOM", value).apply();
    }

    public boolean isNotifyNewUser() {
        return preferences.getBoolean("PREF_SETTING_NOTIFY_NEW_USER", true);
    }

    public void setNotifyNewUser(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_NOTIFY_NEW_USER", value).apply();
    }

    public boolean isNotifyNewEnabled() {
        return preferences.getBoolean("PREF_SETTING_ONMEDIA_NOTIFY_NEW", true);
    }

    public void setNotifyNewEnabled(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_ONMEDIA_NOTIFY_NEW", value).apply();
    }

    public boolean isStrangerEnabled() {
        return preferences.getBoolean("PREF_SETTING_ONMEDIA_STRANGER", true);
    }

    public void setStrangerEnabled(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_ONMEDIA_STRANGER", value).apply();
    }

    public boolean isSecureWebEnabled() {
        // Unlike the other media settings, this one defaults to false.
        return preferences.getBoolean("PREF_SETTING_ONMEDIA_SECURE_WEB", false);
    }

    public void setSecureWebEnabled(boolean value) {
        preferences.edit().putBoolean("PREF_SETTING_ONMEDIA_SECURE_WEB", value).apply();
    }

    /**
     * The aliases from here down add no keys of their own. Renaming a key in a getter above
     * changes every alias that reads through it.
     */
    public boolean isNotificationEnabled() {
        return isDisplayNotify();
    }

    public boolean isSoundEnabled() {
        return isRingtone();
    }

    public boolean isVibrateEnabled() {
        return isVibrate();
    }

    public boolean isShowMessagePreview() {
        return isPreviewMsg();
    }

    /**
     * Reads the same key as isShowMessagePreview.
     */
    public boolean isPreviewEnabled() {
        return isPreviewMsg();
    }

    public boolean isQuickReplyEnabled() {
        return isMsgPopup();
    }

    public boolean isPopupOnLockScreen() {
        return isEnableUnlock();
    }

    public boolean isSendSeenEnabled() {
        return isEnableSeen();
    }

    public boolean isAutoPlayVoiceSticker() {
        return isAutoPlaySticker();
    }

    public boolean isHighResolution() {
        return isHighImageQuality();
    }

    /**
     * Images are recompressed before upload unless high quality is chosen.
     */
    public boolean isOptimizeImage() {
        // Inverse of the stored key. For example, when the key was never set, isHighImageQuality
        // gives false and this gives true.
        return !isHighImageQuality();
    }

    public boolean isImageOptimized() {
        return isOptimizeImage();
    }

    /**
     * Received media shown in the gallery (scanned) and saved there.
     */
    public boolean isEnabled() {
        // isEnabled and isSaveMediaEnabled give the same value, and isMediaHidden gives its
        // inverse, all from PREF_SETTING_SHOW_MEDIA, which defaults to true.
        return isShowMedia();
    }

    public boolean isSaveMediaEnabled() {
        return isShowMedia();
    }

    public boolean isMediaHidden() {
        return !isShowMedia();
    }

    public boolean isUseExternalStorage() {
        // No setter is present in this class; until the key is written elsewhere the result is
        // true.
        return preferences.getBoolean("PREF_SETTING_EXTERNAL_STORAGE", true);
    }

    public boolean isMusicBlocked() {
        // Follows the stranger setting inverted. With the default of true for strangers, music is
        // not blocked.
        return !isStrangerEnabled();
    }

    public boolean isNotIncognitoMode() {
        // The stored flag defaults to false, so this defaults to true.
        return !preferences.getBoolean("PREF_SETTING_INCOGNITO", false);
    }

    /**
     * Per-thread settings: muted (no sound or popup) and smart notification.
     */
    public boolean isSilent(int threadId) {
        // The key contains the thread id; for thread 42 it is "PREF_THREAD_SILENT_42". Threads
        // never set read false, and this class removes no such keys.
        return preferences.getBoolean("PREF_THREAD_SILENT_" + threadId, false);
    }

    public void setSilent(int threadId, boolean silent) {
        preferences.edit().putBoolean("PREF_THREAD_SILENT_" + threadId, silent).apply();
    }

    /**
     * Same key as isSilent.
     */
    public boolean isThreadMuted(int threadId) {
        return isSilent(threadId);
    }

    public boolean isNotifyEnabled(int threadId) {
        // Also per thread, and false until setNotifyEnabled stores a value for that id.
        return preferences.getBoolean("PREF_THREAD_SMART_NOTIFY_" + threadId, false);
    }

    public void setNotifyEnabled(int threadId, boolean enabled) {
        preferences.edit().putBoolean("PREF_THREAD_SMART_NOTIFY_" + threadId, enabled).apply();
    }
}
