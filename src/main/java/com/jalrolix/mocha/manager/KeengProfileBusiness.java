/*
 * Talks to a remote profile API on behalf of the signed-in user and reports listen-together
 * events. The remote user ID is cached in the app's private preferences: the constructor reads it,
 * getUserInfo refreshes it on a successful profile fetch, and logListenTogether uses it to sign
 * and send a log request, fetching the profile first when the ID is still empty. Both requests are
 * GET calls queued through VolleyRequestManager under the same tag, with results arriving on
 * Volley's listener callbacks.
 */
package com.jalrolix.mocha.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.restful.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KeengProfileBusiness {
    private static final String TAG = "k";

    private AccountManager userBusiness;
    private PreferenceManager settingBusiness;
    private ApplicationController application;
    private SharedPreferences preferences;
    private String keengUserId;
    private List<Object> pendingRequests = new ArrayList<>();

    public KeengProfileBusiness(ApplicationController application) {
        this.application = application;
        userBusiness = application.getAccountManager();
        settingBusiness = PreferenceManager.getInstance(application);
        preferences = application.getSharedPreferences("com.jalrolix.reeng.app", Activity.MODE_PRIVATE);
        // An empty string means the ID has not been fetched yet, which logListenTogether checks
        // before sending.
        keengUserId = preferences.getString("PREF_KEENG_USER_ID", "");
    }

    /**
     * Fire and forget: the response and any error are only logged. The timestamp is taken once
     * because it goes both into the query and into the signed security string.
     */
    private void sendLogListenTogether(int itemType, long itemId) {
        String urlRequest = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.LOG_LISTEN_TOGETHER);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        UrlBuilder urlBuilder = new UrlBuilder(urlRequest);
        urlBuilder.appendParam("actionType", "1");
        urlBuilder.appendParam("itemType", String.valueOf(itemType));
        urlBuilder.appendParam("itemId", String.valueOf(itemId));
        urlBuilder.appendParam("channel", "keeng");
        urlBuilder.appendParam("userId", keengUserId);
        urlBuilder.appendParam("password", "KEENG_PASSWORD_PLACEHOLDER");
        urlBuilder.appendParam("msisdn", userBusiness.getUserNumber());
        urlBuilder.appendParam("timestamp", timestamp);
        String serverId = keengUserId;
        String serverPass = "KEENG_PASSWORD_PLACEHOLDER";
        String msisdn = userBusiness.getUserNumber();
        String regionCode = userBusiness.getRegion();
        // The signed string joins action type, item type, item id, channel, user id, password,
        // number, region and timestamp in that order, so item type 2 with id 15 starts
        // "1215keeng". The region is signed but not sent as a parameter.
        String security = "1" + itemType + itemId + "keeng" + serverId + serverPass + msisdn + regionCode + timestamp;
        urlBuilder.appendParam("security", ServiceUrls.sendTokenAndMd5
                (application, security, userBusiness.getRegion()));
        AppLogger.warn(TAG, "handleLogListenTogether request------------------->");
        StringRequest textRequest = new StringRequest(Request.Method.GET, urlBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "handleLogListenTogether response -------------------> " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "VolleyError: " + error);
            }
        });
        AppLogger.info(TAG, "url: " + urlRequest);
        VolleyRequestManager.getInstance(application).addToRequestQueue(textRequest, TAG,
                false);
    }

    /**
     * Fetches the user's profile, signed over number, region and the request start time; start is
     * also the URL's time parameter and the base for the timing logs. On code 200 with parsable
     * data the user ID is saved and onSuccess runs, while a non-200 code, a parse error or a
     * network error calls onFailure. Only the success path checks callback for null, so callers
     * pass one.
     */
    public void getUserInfo(final ProfileCallback callback) {
        long start = System.currentTimeMillis();

        String phoneNumber = ServiceUrls.encodeUrl(userBusiness.getUserNumber());
        String md5 = userBusiness.getUserNumber() + userBusiness.getRegion() + start;
        md5 = ServiceUrls.sendTokenAndMd5(application, md5, userBusiness.getRegion());
        String securityCode = ServiceUrls.encodeUrl(md5);
        // The URL template's three placeholders take the encoded number, the start time and the
        // encoded security code, in that order.
        String url = String.format(DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.GET_PROFILE_V2), phoneNumber, start, securityCode);
        AppLogger.warn(TAG, "getUserInfo url:" + url);
        StringRequest textRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String _response) {
                AppLogger.info(TAG, "doRequestGetKeengProfile response" + _response);
                String realResponse = ServiceUrls.parseResponseData(_response, application.getAccountManager().getRegion());
                // An empty decoded response calls neither callback.
                if (!TextUtils.isEmpty(realResponse)) {
                    AppLogger.info(TAG, "doRequestGetKeengProfile onResponse: decrypt: " + realResponse);
                    try {
                        JSONObject jSonresult = new JSONObject(realResponse);
                        // A missing code stays -1 and is treated as failure.
                        int code = -1;
                        if (jSonresult.has("code")) {
                            code = jSonresult.getInt("code");
                        }
                        if (code == 200) {
                            String data = jSonresult.getString("data");
                            Gson gson = new Gson();
                            UserInfo userInfo = gson.fromJson(data, UserInfo.class);
                            AppLogger.info(TAG, "userInfo = " + userInfo);
                            // A null result from Gson also calls neither callback.
                            if (userInfo != null) {
                                keengUserId = userInfo.getId();
                                // commit writes synchronously, so the ID is persisted before
                                // onSuccess runs.
                                preferences.edit().putString("PREF_KEENG_USER_ID", keengUserId).commit();
                                if (callback != null) {
                                    callback.onSuccess(userInfo);
                                }
                            }
                        } else {
                            callback.onFailure();
                        }
                    } catch (Exception e) {
                        AppLogger.error(TAG, "Exception:", e);
                        callback.onFailure();
                    }
                    AppLogger.info(TAG, "[] doRequestGetMyKeengProfile take " + (System.currentTimeMillis() - start) + " ms");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "doRequestGetMyKeengProfile VolleyError", error);
                callback.onFailure();
                AppLogger.info(TAG, "[] Error doRequestGetMyKeengProfile take " + (System.currentTimeMillis() - start) + " ms");
            }
        });
        VolleyRequestManager.getInstance(application).addToRequestQueue(textRequest, TAG, false);
    }

    /**
     * Null or invalid media is ignored. Without a cached user ID the profile is fetched first and
     * the log is sent from its success callback, by which time keengUserId has been set; if that
     * fetch fails the event is dropped.
     */
    public void logListenTogether(final MediaModel media) {
        if (media != null) {
            if (media.isValid()) {
                if (!TextUtils.isEmpty(keengUserId)) {
                    sendLogListenTogether(media.getType(), media.getId());
                } else {
                    getUserInfo(new ProfileCallback() {
                        @Override
                        public void onSuccess(UserInfo userInfo) {
                            sendLogListenTogether(media.getType(), media.getId());

                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the result of getUserInfo, one method per request, except that neither runs when
     * the decoded response is empty or the parsed user is null.
     */
    public interface ProfileCallback {
        void onSuccess(UserInfo userInfo);

        void onFailure();
    }

}
