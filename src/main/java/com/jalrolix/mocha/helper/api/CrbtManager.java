/*
 * Sends signed POST requests through Volley to accept a song offered in a chat message or to gift
 * a song to another number. Both public methods first check the account's country code and the
 * network, then take extra sender and receiver fields from the thread's StrangerInfo when the
 * thread is silent. Inside the request, the song is turned into JSON and every field value, plus
 * region and timestamp, is joined into a string that ServiceUrls.sendTokenAndMd5 turns into the
 * "security" parameter. Replies are decoded with ServiceUrls.parseResponseData before "code" and
 * "desc" are read, and results go back through the callback interfaces.
 */
package com.jalrolix.mocha.helper.api;

import android.content.res.Resources;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrbtManager {
    /**
     * Used both as the log tag and as the Volley queue tag, so accept and gift requests share one
     * tag.
     */
    private static final String TAG = "c";
    private static CrbtManager instance;
    private ApplicationController application;
    private AccountManager userData;
    private Resources resources;
    /**
     * Holds the last message passed to acceptCrbt; it is replaced on each call.
     */
    private ChatMessage currentModel;

    private CrbtManager(ApplicationController application) {
        this.application = application;
        this.userData = application.getAccountManager();
        this.resources = application.getResources();
    }

    public static CrbtManager getInstance(ApplicationController application) {
        // Only the first call's application is kept; later calls return the same object whatever
        // they pass.
        if (instance == null) instance = new CrbtManager(application);
        return instance;
    }

    /**
     * Builds the songinfo value from eight song fields; the same string goes into both the params
     * and the signed token.
     */
    private String toSongJson(MediaModel song) {
        try {
            JSONObject object = new JSONObject();
            object.put("songid", song.getId());
            object.put("songname", song.getName());
            object.put("singername", song.getSinger());
            object.put("songurl", song.getUrl());
            object.put("mediaurl", song.getMedia_url());
            object.put("songthumb", song.getImage());
            object.put("crbt_code", song.getCrbtCode());
            object.put("crbt_price", song.getCrbtPrice());
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void acceptCrbt(ChatThread threadMessage, ChatMessage message, String from, String session, MediaModel song, final AcceptCallback callback) {
        // These early failures call onError at once on the calling thread, and no request is
        // queued.
        if (!userData.hasCountryCode()) {
            callback.onError(resources.getString(R.string.e601_error_but_undefined));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(application)) {
            callback.onError(resources.getString(R.string.error_internet_disconnect));
            return;
        }

        //param for strange thread
        String external = "";
        String fromNick = "";
        String toNick = "";

        // The three stranger fields are filled only when StrangerInfo exists and the thread is
        // silent; otherwise they stay empty strings but are still sent and signed.
        StrangerInfo strangerInfo = threadMessage.getStrangerInfo();
        //param check silent
        if (strangerInfo != null) {
            if (threadMessage.isSilent()) {
                external = strangerInfo.getType();
                // toNick falls back to this account's nickname when the sender jid is empty, and
                // fromNick falls back to a masked form of the sender number when the room jid is
                // empty.
                toNick = TextUtils.isEmpty(strangerInfo.getSenderJid()) ? application.getAccountManager().getNickname() : strangerInfo.getSenderJid();
                fromNick = TextUtils.isEmpty(strangerInfo.getRoomJid()) ? TextFormatUtils.maskString(from) : strangerInfo.getRoomJid();
            }
        }
        currentModel = message;

        String url = DomainManager.getInstance(application).getUrl(AppConstants.ServiceCommand.CRBT_ACCEPT);
        // Copies into locals that are never reassigned, because the anonymous request class can
        // only capture such locals and external, fromNick and toNick are reassigned above.
        String finalExternal = external;
        String finalFromNick = fromNick;
        String finalToNick = toNick;
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "onResponse: " + response);

                        // The raw body is decoded with the account region before JSON parsing, so
                        // both the raw and the decoded forms are logged.
                        response = ServiceUrls.parseResponseData(response, userData.getRegion());
                        AppLogger.info(TAG, "onResponse: decrypt: " + response);

                        int code;
                        String desc;
                        try {
                            JSONObject object = new JSONObject(response);

                            // A reply without "code" becomes -1 and is handled as a failure; a
                            // missing or empty "desc" is replaced by the generic error string.
                            code = object.has("code") ? object.getInt("code") : -1;
                            desc = object.has("desc") ? object.getString("desc") : null;

                            // Only code 200 marks the message with status 1 and saves it through
                            // the message manager before onSuccess, so the stored message reflects
                            // the accept before the caller reacts.
                            if (code == 200) {
                                message.setStatus(1);
                                application.getMessageManager().updateMessage(message);
                                callback.onSuccess();
                            } else {
                                if (TextUtils.isEmpty(desc)) {
                                    desc = resources.getString(R.string.e601_error_but_undefined);
                                }
                                callback.onError(desc);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError(resources.getString(R.string.e601_error_but_undefined));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley network or HTTP failures report the same generic error, so
                        // callers cannot tell them apart from a server error code without desc.
                        AppLogger.error(TAG, "Error:", error);
                        callback.onError(resources.getString(R.string.e601_error_but_undefined));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the timestamp is taken at
                // send time and the same value goes into both the token and the "timestamp" field.
                long timestamp = TimeHelper.getCurrentTime();
                String param = toSongJson(song);
                // all request fields joined in order, signed into the "security" value
                String token = from + userData.getUserNumber() + session + param + finalExternal + finalFromNick + finalToNick + userData.getRegion() + timestamp;
                Map<String, String> params = new HashMap<>();
                params.put("from", from);
                params.put("to", userData.getUserNumber());
                params.put("session", session);
                params.put("songinfo", param);
                params.put("external", finalExternal);
                params.put("fromnick", finalFromNick);
                params.put("tonick", finalToNick);
                params.put("timestamp", String.valueOf(timestamp));
                // The token carries the user's own number in the "to" position, so it must follow
                // the same order as the fields. For example, with a non-silent thread the three
                // stranger values are empty and the token is from + own number + session +
                // songinfo + region + timestamp.
                params.put("security", ServiceUrls.sendTokenAndMd5(application, token, userData.getRegion()));
                return params;
            }
        };
        VolleyRequestManager.getInstance(application).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * Gifting sends from the user's own number to the given number, carries no session and no
     * receiver nick, and touches no stored message.
     */
    public void giftCrbt(ChatThread threadMessage, String to, MediaModel song, final GiftCallback callback) {
        if (!userData.hasCountryCode()) {
            callback.onError(resources.getString(R.string.e601_error_but_undefined));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(application)) {
            callback.onError(resources.getString(R.string.error_internet_disconnect));
            return;
        }

        //param for strange thread
        String external = "";
        String nickName = "";

        StrangerInfo strangerInfo = threadMessage.getStrangerInfo();
        //param check silent
        if (strangerInfo != null) {
            if (threadMessage.isSilent()) {
                external = strangerInfo.getType();
                // Falls back to this account's nickname when the sender jid is empty; unlike
                // acceptCrbt there is no room-jid field.
                nickName = TextUtils.isEmpty(strangerInfo.getSenderJid()) ? application.getAccountManager().getNickname() : strangerInfo.getSenderJid();
            }
        }

        String url = DomainManager.getInstance(application).getUrl(AppConstants.ServiceCommand.CRBT_GIFT);
        String finalExternal = external;
        String finalNickName = nickName;
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "onResponse: " + response);

                        response = ServiceUrls.parseResponseData(response, userData.getRegion());
                        AppLogger.info(TAG, "onResponse: decrypt: " + response);

                        int code;
                        String desc;
                        try {
                            JSONObject object = new JSONObject(response);

                            code = object.has("code") ? object.getInt("code") : -1;
                            desc = object.has("desc") ? object.getString("desc") : null;

                            if (code == 200) {
                                // Success carries an empty string; no response data is passed on.
                                callback.onSuccess("");
                            } else {
                                if (TextUtils.isEmpty(desc)) {
                                    desc = resources.getString(R.string.e601_error_but_undefined);
                                }
                                callback.onError(desc);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError(resources.getString(R.string.e601_error_but_undefined));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLogger.error(TAG, "Error:", error);
                        callback.onError(resources.getString(R.string.e601_error_but_undefined));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                long timestamp = TimeHelper.getCurrentTime();
                String param = toSongJson(song);
                // all request fields joined in order, signed into the "security" value
                String token = userData.getUserNumber() + to + param + finalExternal + finalNickName + userData.getRegion() + timestamp;
                Map<String, String> params = new HashMap<>();
                params.put("from", userData.getUserNumber());
                params.put("to", to);
                params.put("songinfo", param);
                params.put("external", finalExternal);
                params.put("fromnick", finalNickName);
                params.put("timestamp", String.valueOf(timestamp));
                params.put("security", ServiceUrls.sendTokenAndMd5(application, token, userData.getRegion()));
                return params;
            }
        };
        VolleyRequestManager.getInstance(application).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * Result of giftCrbt; onSuccess receives the empty string passed by giftCrbt, and onError
     * receives the server desc or a localized generic or no-network message.
     */
    public interface GiftCallback {
        void onSuccess(String responseData);

        void onError(String error);
    }

    /**
     * Result of acceptCrbt; onSuccess fires only after the message status has been set to 1 and
     * saved.
     */
    public interface AcceptCallback {
        void onSuccess();

        void onError(String error);
    }
}
