/*
 * Fetches the server configuration through Volley and stores each pair in SharedPreferences under
 * its own key. The getters read the strings back with per-key defaults, parse them as ints and
 * treat 1 as enabled. checkConfig decides when to ask again. requestConfig blocks a second request
 * while one is running, and compares the old and new values of "onmedia.enable" and
 * "version.code.app" to choose which listener callbacks fire. Version popups rely on two stored
 * codes: PREF_POPUP_VERSION when the popup text is requested and PREF_SEEN_VERSION when the dialog
 * is shown. Banners are held only in memory and passed on through ListenerManager.
 */
package com.jalrolix.mocha.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.BannerMocha;
import com.jalrolix.mocha.database.model.ServiceLabel;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Server configuration: the key/value pairs of GET_CONTENT_CONFIG are kept in the app preferences
 * "com.jalrolix.reeng.app" under their own keys (HomeActivity and AboutFragment read
 * "version.code.app" from there), the home banners and the music room groups.
 */
public class ConfigManager {
    private static final String TAG = ConfigManager.class.getSimpleName();
    /**
     * The running app's version code, compared against the server's "version.code.app".
     */
    public static final int CURRENT_VERSION_CODE = 161;
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    private static final long CONFIG_INTERVAL = 24 * 60 * 60 * 1000L;
    private static final String PREF_CONFIG_TIME = "PREF_CONFIG_TIME";
    /**
     * A stored request to reload config; a successful response sets it back to false.
     */
    private static final String PREF_FORCE_CONFIG = "PREF_FORCE_GET_CONFIG_NOT_DONE";
    /**
     * Server time minus local time, taken when the config is saved.
     */
    private static final String PREF_DELTA_TIME = "PREF_CONFIG_DELTA_TIME";
    private static final String PREF_NEW_SOCIALS = "PREF_CONFIG_NEW_SOCIALS";
    private static final String PREF_SEEN_VERSION = "PREF_CONFIG_SEEN_VERSION";
    private static final String PREF_POPUP_VERSION = "PREF_CONFIG_POPUP_VERSION";
    private static final String PREF_GROUP_ID = "PREF_STRANGER_GROUP_ID";
    private ApplicationController application;
    private SharedPreferences preferences;
    private ArrayList<BannerMocha> banners = new ArrayList<>();
    private ConfigOnMediaListener configListener;
    /**
     * Held only in memory, so unlike PREF_FORCE_CONFIG it is lost when the process restarts.
     */
    private boolean needReloadConfig = false;
    /**
     * Set before sending and cleared in both callbacks, so a call made while a request is running
     * returns without doing anything.
     */
    private boolean requesting = false;
    private boolean ready = false;

    public ConfigManager(ApplicationController application) {
        this.application = application;
        this.preferences = application.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
    }

    public void init() {
        // The constructor has already loaded the same preferences, so what this changes is the
        // ready flag.
        preferences = application.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Asks the server again when forced, when a forced reload is pending, or once a day.
     */
    public void checkConfig(boolean force) {
        long last = preferences.getLong(PREF_CONFIG_TIME, 0);
        if (force || needReloadConfig || preferences.getBoolean(PREF_FORCE_CONFIG, false)
                || System.currentTimeMillis() - last > CONFIG_INTERVAL) {
            requestConfig();
        }
    }

    public void setNeedReloadConfig(boolean needReloadConfig) {
        this.needReloadConfig = needReloadConfig;
    }

    public void setConfigOnMediaListener(ConfigOnMediaListener listener) {
        this.configListener = listener;
    }

    public void requestConfig() {
        AccountManager accountManager = application.getAccountManager();
        // An invalid account or a request already running returns silently, and no failure
        // callback is made.
        if (accountManager == null || !accountManager.isValidAccount() || requesting) {
            return;
        }
        requesting = true;
        // The old values are read before saving, so that the callbacks below can tell what
        // changed.
        final boolean oldOnMedia = isEnableOnMedia();
        final int oldVersion = getIntConfig("version.code.app", 0);
        String msisdn = accountManager.getUserNumber();
        String token = accountManager.getRegion();
        String language = accountManager.getLanguageCode();
        String country = accountManager.getCountryCodeValue();
        long timestamp = System.currentTimeMillis();
        // The security value is computed by ServiceUrls.sendTokenAndMd5 over number, language,
        // country, the getRegion value and the timestamp, in that order. The same timestamp is
        // also put in the URL.
        String security = ServiceUrls.sendTokenAndMd5(application, msisdn + language + country + token + timestamp, token);
        // The arguments fill the URL template in order: number, the fixed 1, language, country,
        // timestamp, security; the template's placeholders must match this order.
        String url = String.format(DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.GET_CONTENT_CONFIG),
                ServiceUrls.encodeUrl(msisdn), 1, ServiceUrls.encodeUrl(language), ServiceUrls.encodeUrl(country),
                String.valueOf(timestamp), ServiceUrls.encodeUrl(security));
        // Method 0 is Volley's GET.
        StringRequest request = new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared first, so a response that fails to parse still allows the next request.
                requesting = false;
                try {
                    JSONObject js = new JSONObject(response);
                    // A missing code or any code other than 200 is a failure. The config time is
                    // not updated, so the next checkConfig asks again.
                    if (js.optInt("code", -1) != 200) {
                        notifyLoadFailed();
                        return;
                    }
                    saveConfigs(js);
                    needReloadConfig = false;
                    // The time is stored only after the save, so any failure above leads to a
                    // retry.
                    preferences.edit().putLong(PREF_CONFIG_TIME, System.currentTimeMillis())
                            .putBoolean(PREF_FORCE_CONFIG, false).apply();
                    // With a listener set, onConfigChanged always fires first, then the on-media
                    // change, then the update notice.
                    if (configListener != null) {
                        configListener.onConfigChanged();
                        if (oldOnMedia != isEnableOnMedia()) {
                            configListener.onConfigOnMediaChanged();
                        }
                        // The update notice fires on any change of version code, down as well as
                        // up, or whenever the newSocials flag is set.
                        if (oldVersion != getIntConfig("version.code.app", 0) || isShowNewSocials()) {
                            configListener.onConfigNotifyUpdateSuccess();
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, "requestConfig", e);
                    notifyLoadFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requesting = false;
                notifyLoadFailed();
            }
        });
        VolleyRequestManager.getInstance(application).addToRequestQueue(request, TAG, false);
    }

    private void notifyLoadFailed() {
        if (configListener != null) {
            configListener.onConfigLoadFailed();
        }
    }

    /**
     * "data" is either an object of key/value pairs or an array of {"key","value"}; "timestamp"
     * (server time) gives the delta used for "time ago" texts.
     */
    private void saveConfigs(JSONObject js) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        Object data = js.opt("data");
        // In the object form, {"a":"1"} stores "1" under "a". Any exception here comes before
        // apply, so nothing from a bad response is saved.
        if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                editor.putString(key, object.getString(key));
            }
        } else if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // An item without "key" throws and fails the whole save; a missing "value" is
                // stored as an empty string.
                editor.putString(item.getString("key"), item.optString("value"));
            }
        }
        if (js.has("timestamp")) {
            // For example, a server time of 1,000,500 and a local time of 1,000,000 give a delta
            // of 500.
            editor.putLong(PREF_DELTA_TIME, js.getLong("timestamp") - System.currentTimeMillis());
        }
        if (js.has("newSocials")) {
            // 1 means true and any other number false; if the field is absent, the stored value is
            // kept.
            editor.putBoolean(PREF_NEW_SOCIALS, js.optInt("newSocials") == 1);
        }
        editor.apply();
    }

    public String getConfig(String key) {
        // A value from the server always takes precedence over the default.
        return preferences.getString(key, getDefaultConfig(key));
    }

    private String getDefaultConfig(String key) {
        if ("imageprofile.max.size".equals(key)) return "5";
        if ("version.code.app".equals(key)) return "0";
        // Any key ending in ".enable" is off until the server turns it on.
        if (key.endsWith(".enable")) return "0";
        return "";
    }

    private int getIntConfig(String key, int defaultValue) {
        try {
            // trim lets " 1 " parse; a text such as "abc" gives defaultValue.
            return Integer.parseInt(getConfig(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private boolean isConfigEnabled(String key) {
        // Only exactly 1 counts as enabled, so "2" is off.
        return getIntConfig(key, 0) == 1;
    }

    public long getDeltaTime() {
        return preferences.getLong(PREF_DELTA_TIME, 0);
    }

    public boolean isEnableOnMedia() {
        return isConfigEnabled("onmedia.enable");
    }

    public boolean isOnMediaEnabled() {
        return isEnableOnMedia();
    }

    public boolean isFeedEnabled() {
        return isEnableOnMedia();
    }

    public boolean isEnabled() {
        return isEnableOnMedia();
    }

    public boolean isShareOnMediaEnabled() {
        // Sharing needs both on-media and its own flag.
        return isEnableOnMedia() && isConfigEnabled("onmedia.share.enable");
    }

    public boolean isSocialsEnabled() {
        return isConfigEnabled("social.enable");
    }

    public boolean isCrbtEnabled() {
        return isConfigEnabled("crbt.enable");
    }

    public boolean isPromotionActive() {
        return isConfigEnabled("lixi.promotion.enable");
    }

    public boolean isShowCampaign() {
        return isConfigEnabled("campaign.enable");
    }

    public boolean isShowNewSocials() {
        return preferences.getBoolean(PREF_NEW_SOCIALS, false);
    }

    public boolean hasNewItems() {
        return isShowNewSocials();
    }

    /**
     * A newer app version is one whose code, from "version.code.app", is above the running 161.
     */
    public boolean isNewVersionAvailable() {
        return getIntConfig("version.code.app", 0) > CURRENT_VERSION_CODE;
    }

    public boolean hasNewVersion() {
        return isNewVersionAvailable();
    }

    /**
     * The update note shows until the user has been told about that version once.
     */
    public boolean isShowNewUpdate() {
        // For example, a config version of 165 with a seen version of 0 gives true. After
        // showAppInfoDialog stores 165 it gives false until the server sends a higher code.
        return isNewVersionAvailable()
                && preferences.getInt(PREF_SEEN_VERSION, 0) < getIntConfig("version.code.app", 0);
    }

    /**
     * Shows the popup of a newer version once: the popup text comes through requestAppInfo.
     */
    public void checkNewVersion(int versionCode, AppInfoListener listener) {
        // The code is stored before the request is sent, so each version's popup is asked for only
        // once, even if that request fails.
        if (versionCode <= CURRENT_VERSION_CODE || preferences.getInt(PREF_POPUP_VERSION, 0) >= versionCode) {
            return;
        }
        preferences.edit().putInt(PREF_POPUP_VERSION, versionCode).apply();
        requestAppInfo(versionCode, listener);
    }

    public void showAppInfoDialog(BaseSlidingFragmentActivity activity, FragmentManager fragmentManager, String content) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(content)) {
            return;
        }
        // Marks the config version as seen, which may differ from the versionCode given to
        // checkNewVersion.
        preferences.edit().putInt(PREF_SEEN_VERSION, getIntConfig("version.code.app", 0)).apply();
        DialogHelper.getInstance(activity).showMessageDialog(fragmentManager,
                activity.getResources().getString(R.string.app_name), content);
    }

    /**
     * APP_INFORMATION: reply {"code":200,"about":text,"popup":text}.
     */
    public void requestAppInfo(int versionCode, final AppInfoListener listener) {
        AccountManager accountManager = application.getAccountManager();
        if (accountManager == null || !accountManager.isValidAccount()) {
            return;
        }
        String msisdn = accountManager.getUserNumber();
        String token = accountManager.getRegion();
        long timestamp = System.currentTimeMillis();
        // The signature covers number, version code, "Android", the getRegion value and the
        // timestamp, in that order.
        String security = ServiceUrls.sendTokenAndMd5(application, msisdn + versionCode + "Android" + token + timestamp, token);
        // The arguments follow the template's order, with the language code last.
        String url = String.format(DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.APP_INFORMATION),
                ServiceUrls.encodeUrl(msisdn), String.valueOf(versionCode), "Android", String.valueOf(timestamp),
                ServiceUrls.encodeUrl(security), accountManager.getLanguageCode());
        StringRequest request = new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject js = new JSONObject(response);
                    // The listener is called only on code 200; a missing field is passed as an
                    // empty string.
                    if (js.optInt("code", -1) == 200 && listener != null) {
                        listener.setAboutContent(js.optString("about"));
                        listener.setPopupContent(js.optString("popup"));
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, "requestAppInfo", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.warn(TAG, "requestAppInfo error");
            }
        });
        VolleyRequestManager.getInstance(application).addToRequestQueue(request, TAG, false);
    }

    public void saveBanners(ArrayList<BannerMocha> newBanners) {
        // A null input gives an empty list; otherwise the caller's list is copied before it is
        // stored and announced.
        banners = newBanners == null ? new ArrayList<BannerMocha>() : new ArrayList<>(newBanners);
        ListenerManager.getInstance().notifyBannerChanged(banners);
    }

    public ArrayList<BannerMocha> getBanners() {
        // Returns a copy of the stored list.
        return new ArrayList<>(banners);
    }

    /**
     * Music room groups, config "music.groups": a JSON array of {alias, groupId, iOrder}.
     */
    public ArrayList<ServiceLabel> getGroups() {
        String json = getConfig("music.groups");
        // An unset key gives an empty list, because the default for "music.groups" is an empty
        // string.
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            ArrayList<ServiceLabel> list = new Gson().fromJson(json, new TypeToken<ArrayList<ServiceLabel>>() {
            }.getType());
            // Gson gives null for the JSON text "null", and that case is turned into an empty
            // list.
            return list == null ? new ArrayList<ServiceLabel>() : list;
        } catch (Exception e) {
            // Malformed JSON is logged and gives an empty list.
            AppLogger.error(TAG, "getGroups", e);
            return new ArrayList<>();
        }
    }

    public ArrayList<ServiceLabel> getDefaultGroups() {
        return getGroups();
    }

    public ArrayList<ServiceLabel> getUserLocations() {
        return getGroups();
    }

    public int getSavedGroupId() {
        // -1 when no group id has been saved.
        return preferences.getInt(PREF_GROUP_ID, -1);
    }

    public boolean isRoomActive() {
        // false when there is no call manager.
        return application.getCallManager() != null && application.getCallManager().isInRoom();
    }

    public void leaveRoom(boolean notify) {
        application.getCallManager().leaveRoom(notify);
    }

    /**
     * About text and popup text of APP_INFORMATION.
     */
    public interface AppInfoListener {
        /**
         * A default body, so implementers only have to handle the popup text.
         */
        default void setAboutContent(String content) {
        }

        void setPopupContent(String content);
    }

    /**
     * Called by requestConfig: onConfigChanged after each successful save, onConfigLoadFailed on a
     * network error, a code other than 200 or a parse error, and the last two only when their
     * values changed as described there.
     */
    public interface ConfigOnMediaListener {
        void onConfigChanged();

        void onConfigLoadFailed();

        void onConfigOnMediaChanged();

        void onConfigNotifyUpdateSuccess();
    }

    /**
     * The banner listener of the thread list.
     */
    public interface BannerListener extends com.jalrolix.mocha.manager.BannerListener {
    }
}
