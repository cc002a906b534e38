/*
 * Wraps the user-profile endpoints for the signed-in account: permission and hide-stranger-history
 * flags, profile image removal, fetching and updating profile info, and status changes. GET calls
 * build their URL up front by filling DomainManager's format string with the URL-encoded phone
 * number, a signature from ServiceUrls and a millisecond timestamp. POST calls compute signed
 * fields in getParams when Volley sends them. Replies are JSON with a code field, where 200 means
 * success. Successful info and status calls save the account through AccountManager, and
 * getUserInfo also rebuilds the stored profile images. Failures reach the caller as an int code,
 * -1 for network or parse errors.
 */
package com.jalrolix.mocha.helper.api;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.AppConstants.ServiceCommand;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ImageProfileBusiness;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {
    private static final String TAG = "f";

    /**
     * Built once from the first context passed to getInstance; contexts passed later are ignored.
     */
    private static UserProfileManager instance;

    private ApplicationController context;
    private AccountManager userStore;
    /**
     * Holds what getStatisticsManager returns; getUserInfo uses it to replace the stored profile
     * images.
     */
    private ImageProfileBusiness threadStore;

    private UserProfileManager(ApplicationController context) {
        this.context = context;
        this.userStore = context.getAccountManager();
        this.threadStore = context.getStatisticsManager();
    }

    public static UserProfileManager getInstance(ApplicationController context) {
        if (instance == null) {
            instance = new UserProfileManager(context);
        }
        return instance;
    }

    /**
     * Signs the phone number, token, timestamp and status value through sendSignedRequestV2, then
     * fills the SET_PERMISSION format. callback is invoked without a null check, so it is
     * required.
     */
    public void setPermission(final ReengAccount user, final int statusType, final PermissionCallback callback) {
        String account = user.getPhoneNumber();
        String encodedAccount = ServiceUrls.encodeUrl(account);
        long timeStamp = System.currentTimeMillis();
        String token = user.getToken();
        String signature = ServiceUrls.sendSignedRequestV2(context, account, token,
                timeStamp, String.valueOf(statusType));
        String encodedSignature = ServiceUrls.encodeUrl(signature);
        String url = DomainManager.getInstance(context)
                .getFileApiUrl(ServiceCommand.SET_PERMISSION);
        // Placeholders are filled positionally, so the configured pattern must expect the encoded
        // account, encoded signature, timestamp and status in that order.
        url = String.format(url, encodedAccount, encodedSignature, timeStamp, statusType);
        AppLogger.warn(TAG, "setPermission url:" + url);
        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "setPermission response" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.has("code") ? jsonObject.getInt("code") : -1;
                    if (errorCode == 200) {
                        callback.onSuccess();
                    } else {
                        callback.onError(errorCode);
                    }
                } catch (JSONException e) {
                    AppLogger.error(TAG, "JSONException:", e);
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "VolleyError", error);
                callback.onError(-1);
            }
        });
        VolleyRequestManager.getInstance(context)
                .addToRequestQueue(request, TAG, false);
    }

    /**
     * Same shape as setPermission, with the image's server id string taking the status value's
     * place in both the signature and the fourth URL argument. The local image store is not
     * changed here.
     */
    public void removeProfileImage(final ReengAccount account, final ImageProfile image
            , final RemoveProfileImageCallback callback) {
        String accountName = account.getPhoneNumber();
        String encodedAccount = ServiceUrls.encodeUrl(accountName);
        long timeStamp = System.currentTimeMillis();
        String token = account.getToken();
        String signature = ServiceUrls.sendSignedRequestV2(context, accountName, token,
                timeStamp, image.getIdServerString());
        String encodedSignature = ServiceUrls.encodeUrl(signature);
        String url = DomainManager.getInstance(context)
                .getFileApiUrl(ServiceCommand.REMOVE_IMAGE_PROFILE);
        url = String.format(url, encodedAccount, encodedSignature, timeStamp, image.getIdServerString());
        AppLogger.warn(TAG, "removeImageProfile url:" + url);
        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "response" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.has("code") ? jsonObject.getInt("code") : -1;
                    if (errorCode == 200) {
                        callback.onSuccess();
                    } else {
                        callback.onError(errorCode);
                    }
                } catch (JSONException e) {
                    AppLogger.error(TAG, "JSONException:", e);
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "VolleyError", error);
                callback.onError(-1);
            }
        });
        VolleyRequestManager.getInstance(context)
                .addToRequestQueue(request, TAG, false);

    }

    /**
     * The signed string is the stored user number, region and timestamp concatenated, passed with
     * the token to sendTokenAndMd5. The URL takes account, timestamp and encoded security in that
     * order. The user number and region come from AccountManager, not from the account argument.
     */
    public void getUserInfo(final ReengAccount account, final UserInfoCallback callback) {
        String accountName = account.getPhoneNumber();
        String encodedAccount = ServiceUrls.encodeUrl(accountName);
        long timeStamp = System.currentTimeMillis();
        String userName = userStore.getUserNumber();
        String region = userStore.getRegion();
        String mdSecurity = userName + region + timeStamp;
        String token = account.getToken();
        String security = ServiceUrls.sendTokenAndMd5(context, mdSecurity, token);
        security = ServiceUrls.encodeUrl(security);
        String url = DomainManager.getInstance(context)
                .getFileApiUrl(ServiceCommand.GET_USER_INFO);
        url = String.format(url, encodedAccount, String.valueOf(timeStamp), security);
        AppLogger.warn(TAG, "getUserInfo url:" + url);
        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is passed through parseResponseData with the region before JSON
                // parsing; setUserInfo passes the token in this position instead.
                String decryptResponse = ServiceUrls.parseResponseData(response, userStore.getRegion());
                AppLogger.info(TAG, "decryptResponse" + decryptResponse);
                try {
                    JSONObject jsonObject = new JSONObject(decryptResponse);
                    int errorCode = jsonObject.has("code") ? jsonObject.getInt("code") : -1;
                    if (errorCode == 200) {
                        // The stored current user, not the account argument, is updated from the
                        // reply, saved and handed to onSuccess.
                        ReengAccount self = userStore.getCurrentUser();
                        self.parseFromJson(jsonObject);
                        userStore.saveUser(self);
                        if (self != null) {
                            // All stored profile images are deleted first. If a cover URL is
                            // present, it is saved as a type 1 image marked not uploaded and
                            // stamped with the current time; an empty cover leaves no such entry.
                            threadStore.deleteAllImageProfile();
                            String cover = self.getCover();
                            if (!TextUtils.isEmpty(cover)) {
                                ImageProfile avatar = new ImageProfile();
                                avatar.setUploaded(false);
                                avatar.setTypeImage(1);
                                avatar.setTime(new Date().getTime());
                                avatar.setImageUrl(cover);
                                threadStore.saveOrUpdateImageProfile(avatar);
                            }
                            ArrayList<ImageProfile> albums = self.getAlbums();
                            if (albums != null && albums.size() > 0) {
                                // Walks from the last album down to index 0, skipping null
                                // entries, so albums [A, B, C] are inserted C, B, A.
                                for (int i = albums.size() - 1; i >= 0; i--) {
                                    ImageProfile image = albums.get(i);
                                    if (image != null) {
                                        threadStore.insertImageProfile(image);
                                    }
                                }
                            }
                        }
                        callback.onSuccess(self);
                    } else {
                        callback.onError(errorCode);
                    }
                } catch (Exception e) {
                    // Any exception, including one raised while saving the user or images, reports
                    // -1; store writes made before the failure stay in place.
                    e.printStackTrace();
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "VolleyError", error);
                callback.onError(-1);
            }
        });
        VolleyRequestManager.getInstance(context)
                .addToRequestQueue(request, TAG, false);
    }

    /**
     * Posts the new status. On code 200, the account passed in takes the status echoed in the
     * reply, or stt when the reply has none, and is then saved.
     */
    public void changeStatus(final ReengAccount account, final String stt, final ChangeStatusCallback callback) {
        String url = DomainManager.getInstance(context)
                .getFileApiUrl(ServiceCommand.CHANGE_STATUS);
        StringRequest request = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "onResponse: " + response);
                        // Starts at -1, so a parse failure before the code is read reports -1; a
                        // later JSONException reports the code already read.
                        int code = -1;
                        try {
                            JSONObject jsonData = new JSONObject(response);
                            code = jsonData.has("code") ? jsonData.getInt("code") : -1;
                            if (code == 200) {
                                if (jsonData.has("status")) {
                                    account.setStatus(jsonData.getString("status"));
                                } else {
                                    account.setStatus(stt);
                                }
                                userStore.saveUser(account);
                                callback.onSuccess();
                            } else {
                                callback.onError(code);
                            }
                        } catch (JSONException e) {
                            AppLogger.error(TAG, "JSONException", e);
                            callback.onError(code);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(-1);
                AppLogger.error(TAG, "VolleyError: ", error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String username = account.getPhoneNumber();
                long currentTime = System.currentTimeMillis();
                // This endpoint signs differently. sendTokenAndTimestampMd5 takes the username,
                // token and time, its result goes in dataEncrypt, and reqTime carries the time.
                // The status is not part of the signed input.
                String token = ServiceUrls.sendTokenAndTimestampMd5(context, username, account.getToken(), currentTime);
                params.put("msisdn", username);
                params.put("reqTime", String.valueOf(currentTime));
                params.put("dataEncrypt", token);
                // A null status is posted as an empty string.
                params.put("status", (stt == null) ? "" : stt);
                AppLogger.warn(TAG, "getParams: " + params.toString());
                return params;
            }
        };

        VolleyRequestManager.getInstance(context)
                .addToRequestQueue(request, TAG, false);
    }

    /**
     * The signed input is phone number, requestValue, token and timestamp concatenated; for
     * example, 123, 1, tk and 1000 give 1231tk1000. The URL takes account, value, timestamp and
     * encoded security in that order, unlike setPermission's order.
     */
    public void setHideStrangerHistory(final ReengAccount user, final int requestValue
            , final PermissionCallback callback) {
        String account = user.getPhoneNumber();
        String encodedAccount = ServiceUrls.encodeUrl(account);
        long timeStamp = System.currentTimeMillis();
        String token = user.getToken();
        String mdSecurity = account + requestValue + token + timeStamp;
        String token2 = user.getToken();
        String security = ServiceUrls.sendTokenAndMd5(context, mdSecurity, token2);
        security = ServiceUrls.encodeUrl(security);
        String url = DomainManager.getInstance(context)
                .getFileApiUrl(ServiceCommand.SET_HIDE_STRANGER_HISTORY);
        url = String.format(url, encodedAccount, requestValue, timeStamp, security);
        AppLogger.warn(TAG, "setPermission url:" + url);
        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "setPermission response" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.has("code") ? jsonObject.getInt("code") : -1;
                    if (errorCode == 200) {
                        callback.onSuccess();
                    } else {
                        callback.onError(errorCode);
                    }
                } catch (JSONException e) {
                    AppLogger.error(TAG, "JSONException:", e);
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "VolleyError", error);
                callback.onError(-1);
            }
        });
        VolleyRequestManager.getInstance(context)
                .addToRequestQueue(request, TAG, false);
    }

    /**
     * Posts the whole account as JSON in info and signs phone number, that JSON, token and time.
     * Because getParams runs at send time, edits made to account before then are sent. On code
     * 200, only the name, birthdayStr and gender present in the reply overwrite the account before
     * it is saved and returned.
     */
    public void setUserInfo(final ReengAccount account, final UserInfoCallback callback) {
        String url = DomainManager.getInstance(context)
                .getFileApiUrl(ServiceCommand.SET_USER_INFO);
        StringRequest request = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "response: " + response);
                        // Decoded with the account token here, while getUserInfo passes the
                        // region.
                        String decryptResponse = ServiceUrls.parseResponseData(response, account.getToken());
                        AppLogger.warn(TAG, "decryptResponse: " + decryptResponse);
                        int code = -1;
                        try {
                            JSONObject jsonData = new JSONObject(decryptResponse);
                            code = jsonData.has("code") ? jsonData.getInt("code") : -1;
                            if (code == 200) {
                                if (jsonData.has("name")) {
                                    account.setName(jsonData.getString("name"));
                                }
                                if (jsonData.has("birthdayStr")) {
                                    account.setBirthdayStr(jsonData.getString("birthdayStr"));
                                }
                                if (jsonData.has("gender")) {
                                    account.setGender(jsonData.getInt("gender"));
                                }
                                userStore.saveUser(account);
                                callback.onSuccess(account);
                            } else {
                                callback.onError(code);
                            }
                        } catch (Exception e) {
                            // Any exception reports the code read so far, or -1 if parsing failed
                            // before it.
                            e.printStackTrace();
                            callback.onError(code);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a network failure reloads the stored user through loadUser before reporting
                // -1; a non-200 code or parse failure does not reload it.
                userStore.loadUser();
                callback.onError(-1);
                AppLogger.error(TAG, "VolleyError: ", error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String username = account.getPhoneNumber();
                long currentTime = System.currentTimeMillis();
                String info = account.toJson().toString();
                String token = account.getToken();
                String mdSecurity = username + info + token + currentTime;
                String security = ServiceUrls.sendTokenAndMd5(context, mdSecurity, account.getToken());
                params.put("msisdn", username);
                params.put("info", info);
                params.put("timestamp", String.valueOf(currentTime));
                params.put("security", security);
                return params;
            }
        };

        VolleyRequestManager.getInstance(context)
                .addToRequestQueue(request, TAG, false);
    }

    /**
     * Shared by setPermission and setHideStrangerHistory; errorCode is the server's code, or -1
     * for network and parse errors.
     */
    public interface PermissionCallback {
        void onSuccess();

        void onError(int errorCode);
    }

    /**
     * onSuccess gets the saved account: the stored current user for getUserInfo, the passed
     * account for setUserInfo.
     */
    public interface UserInfoCallback {
        void onSuccess(ReengAccount account);

        void onError(int errorCode);
    }

    public interface RemoveProfileImageCallback {
        void onSuccess();

        void onError(int errorCode);
    }

    /**
     * errorCode is the server's code, or whatever was read before a parse failure, -1 if nothing
     * was read.
     */
    public interface ChangeStatusCallback {
        void onSuccess();

        void onError(int errorCode);
    }
}
