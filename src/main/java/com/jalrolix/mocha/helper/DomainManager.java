package com.jalrolix.mocha.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainManager {
    private static final String TAG = "z";
    /**
     * Created by the first getInstance call; later calls ignore their context argument and return
     * this same object.
     */
    private static DomainManager instance;
    /**
     * Maps a command's enum name to its path; all entries merge into one map, so a key that
     * appears in several entries keeps the last value read.
     */
    private HashMap<String, String> urlMap = new HashMap<>();
    private String domainMessage;
    private String domainFile;
    private String domainOnMedia;
    private String domainKeengService;
    private String domainKeengMedia2;
    private String domainKeengImage;

    private SharedPreferences prefs;
    /**
     * One shared editor; each update puts one key and commits at once, which writes synchronously.
     */
    private SharedPreferences.Editor prefsEditor;
    private Context context;

    private DomainManager(Context context) {
        this.context = context;
        // The preferences must exist before loadDomains and loadKeengDomains read saved hosts;
        // loadUrlMap needs none of them.
        this.prefs = this.context.getSharedPreferences("com.jalrolix.reeng.app",
                Context.MODE_PRIVATE);
        loadUrlMap();
        prefsEditor = prefs.edit();
        loadDomains();
        loadKeengDomains();
    }

    public static DomainManager getInstance(Context context) {
        if (instance == null) {
            instance = new DomainManager(context);
        }
        return instance;
    }

    private String normalizeUrl(String url) {
        String result = null;
        try {
            URL parsedUrl = new URL(url);
            result = parsedUrl.toString();
        } catch (MalformedURLException e) {
            AppLogger.error(TAG, "MalformedURLException", e);
        }
        return result;
    }

    private void loadDomains() {
        String domain_file = prefs.getString("pref_domain_file", "api.operator.example:8080");
        String domain_msg = prefs.getString("pref_domain_message", "msg.chatapp.example:5228");
        String domain_media = prefs.getString("pref_domain_on_media", "203.0.113.28:8080");
        domainFile = "http://" + domain_file;
        domainMessage = "http://" + domain_msg;
        domainOnMedia = "http://" + domain_media;
    }

    private void loadKeengDomains() {
        String domain_service = prefs.getString("domain.service.keeng_v2", "service.musicapp.example:8080");
        String domain_msg2 = prefs.getString("domain.media2.keeng_v2", "media2.musicapp.example:8081");
        String domain_image = prefs.getString("domain.image.keeng_v2", "image.musicapp.example");
        domainKeengService = "http://" + domain_service;
        domainKeengMedia2 = "http://" + domain_msg2;
        domainKeengImage = "http://" + domain_image;
    }

    /**
     * Each listed command reads a path override stored under its enum name and defaults to a
     * built-in path starting with "/"; the Keeng URL builders prepend their domain to it.
     */
    public String getApiPath(AppConstants.ServiceCommand serviceCommand) {
        String path = "";
        switch (serviceCommand) {
            case SERVICE_GET_SONG:
                path = prefs.getString("SERVICE_GET_SONG", "/KeengWSRestful/ws/common/getSong");
                break;
            case SERVICE_GET_TOP_SONG:
                path = prefs.getString("SERVICE_GET_TOP_SONG", "/KeengWSRestful/ws/internal/mocha/getSongMocha");
                break;
            case SERVICE_GET_FEEDS_KEENG:
                path = prefs.getString("SERVICE_GET_FEEDS_KEENG", "/KeengWSRestful/ws/social/user/feed");
                break;
            case SERVICE_SEARCH_SONG:
                path = prefs.getString("SERVICE_SEARCH_SONG", "/KeengWSRestful/ws/common/search");
                break;
            case SERVICE_GET_ALBUM:
                path = prefs.getString("SERVICE_GET_ALBUM", "/KeengWSRestful/ws/common/getAlbum");
                break;
            case MEDIA2_SEARCH_SUGGESTION:
                path = prefs.getString("MEDIA2_SEARCH_SUGGESTION", "/solr/mbartists/select/");
                break;
            default:
                // Callers outside this class ask for the other commands' full file-API URL.
                path = getFileApiUrl(serviceCommand);
                break;
        }
        return path;
    }

    /**
     * Every string in ServiceUrls.endpoints is a JSON object whose keys are command names and
     * whose values are paths. A malformed entry is logged and skipped while the rest still load,
     * and the elapsed milliseconds are logged.
     */
    private void loadUrlMap() {
        long startTime = System.currentTimeMillis();
        String[] arrayUrl = ServiceUrls.endpoints;
        int length = arrayUrl.length;
        urlMap = new HashMap<>();
        for (int i = 0; i < length; i++) {
            JSONObject item;
            try {
                item = new JSONObject(arrayUrl[i]);
                Iterator<String> iterator = item.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = item.optString(key, null);
                    urlMap.put(key, value);
                }
            } catch (JSONException e) {
                AppLogger.error(TAG, "JSONException", e);
            }
        }
        AppLogger.warn(TAG, "initHashMapUrl take: " + (System.currentTimeMillis() - startTime));
    }

    public String getMessageDomain() {
        if (TextUtils.isEmpty(domainMessage)) {
            loadDomains();
        }
        return domainMessage;
    }

    public String getFileApiUrl(AppConstants.ServiceCommand serviceCommand) {
        String url = getMappedUrl(serviceCommand);
        if (TextUtils.isEmpty(domainFile)) {
            loadDomains();
        }
        return domainFile + url;
    }

    /**
     * Tying the VIEW intent to this app's own package lets only its activities handle it; NEW_TASK
     * with CLEAR_TASK starts the target in a fresh task. Failures such as no matching activity are
     * printed and otherwise ignored.
     */
    public void openLinkInApp(BaseSlidingFragmentActivity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            activity.showToast(R.string.e601_error_but_undefined);
        } else {
            Intent baseIntent = new Intent();
            try {
                baseIntent.setAction(Intent.ACTION_VIEW);
                baseIntent.setPackage(activity.getPackageName());
                baseIntent.setData(Uri.parse(url));
                baseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(baseIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The ssl flag (-1 when absent) reaches the account manager whenever the JSON parses. Of the
     * subscription_package array only the first element's domains are applied. If the message or
     * on-media domain changed, the connection from getNetworkManager reloads its configuration; a
     * file-domain change alone does not. Unparseable content is logged and nothing is set.
     */
    public void detectSubscription(String content) {
        try {
            JSONObject jsOs = new JSONObject(content);
            int ssl = jsOs.optInt("ssl", -1);
            ApplicationController application = ((ApplicationController) context.getApplicationContext());
            application.getAccountManager().setSslState(ssl);
            if (jsOs.has("subscription_package")) {
                JSONArray subsArray = jsOs.getJSONArray("subscription_package");
                if (subsArray != null && subsArray.length() > 0) {
                    JSONObject jsPkg = subsArray.getJSONObject(0);
                    String domain_file = jsPkg.optString("domain_file", null);
                    String domain_msg = jsPkg.optString("domain_msg", null);
                    String domain_media = jsPkg.optString("domain_on_media", null);
                    // The empty public key leaves the stored RSA key untouched.
                    boolean isChange = updateDomainMocha(domain_file, domain_msg, domain_media, "");
                    if (isChange) {
                        XmppConnectionManager conn = application.getNetworkManager();
                        if (conn != null)
                            conn.changeConnectionConfig();
                    }
                } else {
                    AppLogger.warn(TAG, "subsArray: notfound");
                }
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "detecteSubscription", e);
        }
    }

    public void changeKeengDomains(String domainService, String domainMedia2, String domainImage) {
        AppLogger.warn(TAG, "Change domain keeng  -> domainService: " + domainService + " domainMedia2: " + domainMedia2
                + " domainImage: " + domainImage);
        if (!TextUtils.isEmpty(domainService)) {
            String newDomain = "http://" + domainService;
            if (!newDomain.equals(domainKeengService)) {
                domainKeengService = newDomain;
                prefsEditor.putString("domain.service.keeng_v2", domainService).commit();
            }
        }

        if (!TextUtils.isEmpty(domainMedia2)) {
            String newDomain = "http://" + domainMedia2;
            if (!newDomain.equals(domainKeengMedia2)) {
                domainKeengMedia2 = newDomain;
                prefsEditor.putString("domain.media2.keeng_v2", domainMedia2).commit();
            }
        }

        if (!TextUtils.isEmpty(domainImage)) {
            String newDomain = "http://" + domainImage;
            if (!newDomain.equals(domainKeengImage)) {
                domainKeengImage = newDomain;
                prefsEditor.putString("domain.image.keeng_v2", domainImage).commit();
            }
        }
    }

    /**
     * Stores the given domains; returns true when the message or on-media domain changed.
     */
    public boolean updateDomainMocha(String domain_file, String domain_msg, String domain_media, String public_key) {
        if (!TextUtils.isEmpty(public_key)) {
            prefsEditor.putString("PREF_PUBLIC_RSA_KEY", public_key).commit();
        }
        boolean isChange = false;
        AppLogger.warn(TAG, "updateDomainMocha file: " + domain_file + " msg: " + domain_msg + " onMedia: " + domain_media);
        // A file-domain change is saved but leaves isChange false, so on its own it triggers no
        // connection reconfiguration in detectSubscription.
        if (!TextUtils.isEmpty(domain_file)) {
            String newDomain = "http://" + domain_file;
            if (!newDomain.equals(domainFile)) {
                domainFile = newDomain;
                prefsEditor.putString("pref_domain_file", domain_file).commit();
            }
        }
        if (!TextUtils.isEmpty(domain_msg)) {
            String newDomain = "http://" + domain_msg;
            if (!newDomain.equals(domainMessage)) {
                domainMessage = newDomain;
                prefsEditor.putString("pref_domain_message", domain_msg).commit();
                isChange = true;
            }
        }
        if (!TextUtils.isEmpty(domain_media)) {
            String newDomain = "http://" + domain_media;
            if (!newDomain.equals(domainOnMedia)) {
                domainOnMedia = newDomain;
                prefsEditor.putString("pref_domain_on_media", domain_media).commit();
                isChange = true;
            }
        }
        return isChange;
    }

    public Uri toUri(String url) {
        try {
            Uri uri;
            if (url.startsWith("http:") || url.startsWith("https:")) {
                uri = Uri.parse(url);
            } else {
                String normalizedUrl = normalizeUrl(url);
                if (!TextUtils.isEmpty(normalizedUrl)) {
                    uri = Uri.parse(normalizedUrl);
                } else {
                    url = "http://" + url;
                    uri = Uri.parse(url);
                }
            }
            return uri;
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
            return null;
        }
    }

    public String getFileDomain() {
        if (TextUtils.isEmpty(domainFile)) {
            loadDomains();
        }
        return domainFile;
    }

    public String getMediaApiUrl(AppConstants.ServiceCommand serviceCommand) {
        String url = getMappedUrl(serviceCommand);
        if (TextUtils.isEmpty(domainOnMedia)) {
            loadDomains();
        }
        return domainOnMedia + url;
    }

    /**
     * Unlike openLinkInApp, the intent is not tied to this package, so any installed app that
     * handles the Uri may open it. A string toUri cannot parse shows the error toast.
     */
    public void openLink(BaseSlidingFragmentActivity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            activity.showToast(R.string.e601_error_but_undefined);
        } else {
            Uri uri = DomainManager.getInstance(activity).toUri(url);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } else {
                activity.showToast(R.string.e601_error_but_undefined);
            }
        }
    }

    public String getKeengImageDomain() {
        if (TextUtils.isEmpty(domainKeengImage)) {
            loadKeengDomains();
        }
        return domainKeengImage;
    }

    /**
     * The path comes from getApiPath, so a stored override changes it without touching the domain.
     */
    public String getKeengServiceApiUrl(AppConstants.ServiceCommand serviceCommand) {
        String url = getApiPath(serviceCommand);
        if (TextUtils.isEmpty(domainKeengService)) {
            loadKeengDomains();
        }
        AppLogger.info(TAG, "fulldomain: " + domainKeengService + " url api: " + url);
        return domainKeengService + url;
    }

    public String getKeengMediaApiUrl(AppConstants.ServiceCommand serviceCommand) {
        String url = getApiPath(serviceCommand);
        if (TextUtils.isEmpty(domainKeengMedia2)) {
            loadKeengDomains();
        }
        return domainKeengMedia2 + url;
    }

    public String getMappedUrl(AppConstants.ServiceCommand serviceCommand) {
        if (urlMap.isEmpty()) {
            loadUrlMap();
        }
        return urlMap.get(serviceCommand.name());
    }

    /**
     * The methods below only delegate, giving alternate names for the ones above.
     */
    public String getXmppDomain() {
        return getMessageDomain();
    }

    public String getImageDomain() {
        return getKeengImageDomain();
    }

    public String getUrl(AppConstants.ServiceCommand serviceCommand) {
        return getFileApiUrl(serviceCommand);
    }

    public void openUrl(BaseSlidingFragmentActivity activity, String url) {
        openLink(activity, url);
    }

    public Uri parseUri(String url) {
        return toUri(url);
    }

    public boolean updateDomains(String domainFile, String domainMsg, String domainMedia, String publicKey) {
        return updateDomainMocha(domainFile, domainMsg, domainMedia, publicKey);
    }

}
