/*
 * Sends the star-room network calls for the current account and turns the JSON replies into model
 * objects for callers. Loading tabs and the officer list sends GET requests through the shared
 * Volley queue. The reply is parsed by the private parsers and the result is stored in the media
 * manager before the callback runs. Reporting and following rooms send POST forms whose
 * parameters, including a timestamp and a signature, are built only when Volley asks for them.
 * Unfollowing sends an XMPP IQ on a background task and reports back through the cancel callback
 * on the main thread.
 */
package com.jalrolix.mocha.helper.api;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.crypto.RsaEncryptor;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.MediaManager;
import com.jalrolix.mocha.manager.MessageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.c.InfoIq;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarRoomHelper {
    private static final String TAG = "h";

    /**
     * Single shared instance, created on first use; it keeps the application controller, which is
     * why the static-context lint warning is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private static StarRoomHelper instance;
    private ApplicationController application;
    private Resources resources;
    private AccountManager accountManager;

    /**
     * Same MediaManager the application returns; the load methods push their parsed lists into it
     * before calling back.
     */
    private MediaManager roomManager;

    /**
     * Resources and managers are looked up once here and reused by every later request.
     */
    private StarRoomHelper(ApplicationController application) {
        this.application = application;
        resources = this.application.getResources();
        this.accountManager = this.application.getAccountManager();
        this.roomManager = this.application.getMediaManager();
    }

    /**
     * Only the first caller's application is used; arguments passed on later calls are ignored
     * once the instance exists.
     */
    public static StarRoomHelper getInstance(ApplicationController application) {
        if (instance == null) {
            instance = new StarRoomHelper(application);
        }
        return instance;
    }

    /**
     * Builds the encrypted payload for followRoom. The hash input is msisdn, token, roomId and
     * timestamp joined with no separators, so changing the order changes the digest. The token and
     * hash are then wrapped in a JSON object and its text is RSA-encrypted.
     */
    private String sendSecureRequest(String msisdn, String token, String roomId, long timeStamp) {
        // Example: msisdn "A", token "T", roomId "R" and timestamp 5 give the string "ATR5", which
        // is then hashed.
        String md5Str = msisdn + token + roomId + String.valueOf(timeStamp);
        md5Str = TextFormatUtils.md5(md5Str);
        // only params: token and md5Str
        JSONObject dataJsonObj = new JSONObject();
        try {
            dataJsonObj.put("token", token);
            dataJsonObj.put("md5Str", md5Str);
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null instead of an encrypted payload when the JSON object cannot be
            // filled.
            return null;
        }
        String dataEncrypted = dataJsonObj.toString();
        dataEncrypted = RsaEncryptor.getInstance(application).
                encrypt(application, dataEncrypted);
        return dataEncrypted;
    }

    /**
     * Returns null when the reply has no "listTab" key, and an empty list when the key exists but
     * holds no tabs. Otherwise the items of every tab are flattened into one list, each parsed
     * with its tab's id, while tab names are written to the media manager's name list in tab
     * order.
     */
    private ArrayList<OfficialAccount> parseRoomTabs(JSONObject jsonObject) {
        if (jsonObject.has("listTab")) {
            MediaManager mediaManager = application.getMediaManager();

            JSONArray listTab = jsonObject.optJSONArray("listTab");
            ArrayList<OfficialAccount> searchResults = new ArrayList<>();
            if (listTab != null && listTab.length() > 0) {
                // The old names are cleared only when at least one tab arrived, so an empty
                // "listTab" leaves the previous names in place.
                mediaManager.getNames().clear();
                for (int i = 0; i < listTab.length(); i++) {
                    JSONObject tab = listTab.optJSONObject(i);
                    // optInt yields 0 when "tabId" is absent, so such items are parsed as tab 0.
                    int tabId = tab.optInt("tabId");
                    // The name is added even for a tab with no items, keeping name positions
                    // aligned with tab positions.
                    mediaManager.getNames().add(tab.optString("tabName"));

                    JSONArray listItem = tab.optJSONArray("listItem");
                    if (listItem != null && listItem.length() > 0) {
                        for (int j = 0; j < listItem.length(); j++) {
                            JSONObject item = listItem.optJSONObject(j);
                            if (null != item) {
                                OfficialAccount result = new OfficialAccount();
                                try {
                                    result.parseFromJson(item, tabId);
                                    searchResults.add(result);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            return searchResults;
        }
        // Null, rather than an empty list, marks a reply without "listTab"; loadRoomTabs hands it
        // unchanged to the manager and the callback.
        return null;
    }

    /**
     * Official accounts from "listOffical" are parsed with type 0 and come first. Rooms from
     * "listRoomv2" are parsed with type 1 and come after them, behind a header entry. Example: 2
     * officials and 3 rooms give 6 entries, with officials at 0 and 1, the header at 2 and rooms
     * at 3 to 5. Unlike parseRoomTabs, one bad element throws and aborts the whole list.
     */
    private ArrayList<OfficialAccount> parseOfficialRooms(JSONObject jsonObject) throws JSONException {
        ArrayList<OfficialAccount> searchResults = new ArrayList<>();

        {
            final String JSON_OFFICIAL_KEY = "listOffical";
            if (jsonObject.has(JSON_OFFICIAL_KEY)) {
                // getJSONArray throws when the key holds something other than an array.
                JSONArray listRoom = jsonObject.getJSONArray(JSON_OFFICIAL_KEY);
                if (listRoom != null && listRoom.length() > 0) {
                    JSONObject objectInList;
                    OfficialAccount officialResponse;
                    for (int i = 0, size = listRoom.length(); i < size; i++) {
                        objectInList = listRoom.getJSONObject(i);
                        officialResponse = new OfficialAccount();
                        officialResponse.parseFromJson(objectInList, 0);
                        searchResults.add(officialResponse);
                    }
                }
            }
        }

        ArrayList<OfficialAccount> officialRooms = new ArrayList<>();
        {
            final String JSON_LIST_ROOMS_KEY = "listRoomv2";
            if (jsonObject.has(JSON_LIST_ROOMS_KEY)) {
                JSONArray listRoom = jsonObject.getJSONArray(JSON_LIST_ROOMS_KEY);
                if (listRoom != null && listRoom.length() > 0) {
                    JSONObject objectInList;
                    OfficialAccount officialResponse;
                    for (int i = 0, size = listRoom.length(); i < size; i++) {
                        objectInList = listRoom.getJSONObject(i);
                        officialResponse = new OfficialAccount();
                        officialResponse.parseFromJson(objectInList, 1);
                        officialRooms.add(officialResponse);
                    }
                }
            }
        }
        // The header is added only when there are rooms, so a reply without rooms gets no title
        // row.
        if (!officialRooms.isEmpty()) {
            OfficialAccount title = new OfficialAccount();
            title.setAlias(resources.getString(R.string.officer_room_title));
            // The header row carries only the localized title and no server id.
            title.setServerId(null);
            officialRooms.add(0, title);
            searchResults.addAll(officialRooms);
        }
        return searchResults;
    }

    /**
     * Requires the "playList" key, because getJSONArray throws without it; followRoom checks for
     * the key first. Each field is set only when its key is present, so missing fields keep
     * MediaModel's defaults, and a value of the wrong type throws for the whole list.
     */
    private ArrayList<MediaModel> parseMediaList(JSONObject jsonObject) throws JSONException {
        final String JSON_LIST_MEDIA_KEY = "playList";
        JSONArray listMedia = jsonObject.getJSONArray(JSON_LIST_MEDIA_KEY);
        ArrayList<MediaModel> mediaList = new ArrayList<>();
        if (listMedia != null && listMedia.length() > 0) {
            JSONObject objectMedia;
            MediaModel mediaModel;
            for (int j = 0, length = listMedia.length(); j < length; j++) {
                objectMedia = listMedia.getJSONObject(j);
                mediaModel = new MediaModel();
                if (objectMedia.has("id")) mediaModel.setId(objectMedia.getLong("id"));
                if (objectMedia.has("name")) mediaModel.setName(objectMedia.getString("name"));
                if (objectMedia.has("singer")) mediaModel.setSinger(objectMedia.getString("singer"));
                if (objectMedia.has("image")) mediaModel.setImage(objectMedia.getString("image"));
                if (objectMedia.has("mediaurl")) mediaModel.setMedia_url(objectMedia.getString("mediaurl"));
                if (objectMedia.has("url")) mediaModel.setUrl(objectMedia.getString("url"));
                mediaList.add(mediaModel);
            }
        }
        return mediaList;
    }

    /**
     * Returns without calling the callback when the account has no country code.
     */
    public void loadRoomTabs(MediaManager.ItemLoadCallback callback) {
        if (!accountManager.hasCountryCode()) {
            return;
        }
        ReengAccount account = accountManager.getCurrentUser();
        String msisdn = account.getPhoneNumber();
        // The msisdn is URL-encoded before it is hashed, so the signature covers the encoded form.
        msisdn = ServiceUrls.encodeUrl(msisdn);

        String timeStamp = String.valueOf(TimeHelper.getTimestamp());
        String language = accountManager.getDeviceLanguage();
        String regionCode = accountManager.getRegion();
        String countryCode = accountManager.getCountryCodeValue();
        // The signature input is the encoded msisdn, country code, language, region and timestamp.
        // The region is signed but is not one of the URL arguments below.
        String md5 = msisdn + countryCode + language + regionCode + timeStamp;
        md5 = ServiceUrls.sendTokenAndMd5(application, md5, account.getToken());
        // The signed value goes into the query string, so it is URL-encoded like the msisdn.
        md5 = ServiceUrls.encodeUrl(md5);

        // The template's placeholders are filled in this order: msisdn, country code, language,
        // timestamp, signature.
        String requestUrl = String.format(
                DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.GET_STAR_ROOM_TAB),
                msisdn, accountManager.getCountryCodeValue(), language,
                timeStamp, md5);
        AppLogger.warn(TAG, requestUrl);
        StringRequest getRoomTagsRequest = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "onResponse: " + response);
                        try {
                            // A reply without "code" keeps -1 and is treated as an error.
                            int code = -1;
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("code")) {
                                code = jsonObject.getInt("code");
                            }
                            if (code == 200) {
                                ArrayList<OfficialAccount> searchResults = parseRoomTabs(jsonObject);
                                // The manager is updated before the callback, so code run from the
                                // callback already sees the new list.
                                roomManager.setSearchResults(searchResults);
                                callback.onSuccess(searchResults);
                            } else {
                                callback.onError(code, "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unparseable replies are reported as -1 with the text
                            // "JSONException".
                            callback.onError(-1, "JSONException");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(-1, error.toString());
            }
        });
        VolleyRequestManager.getInstance(application).addToRequestQueue(getRoomTagsRequest, "GET_ROOM_TAB", true);
    }

    /**
     * Sends the raw token and encoded msisdn as URL arguments with no signature. The parsed
     * officer list is stored through setMediaList before the callback runs. Like loadRoomTabs, it
     * returns silently when there is no country code.
     */
    public void loadOfficerList(MediaManager.ThreadLoadCallback callback) {
        if (!accountManager.hasCountryCode()) {
            return;
        }
        ReengAccount account = accountManager.getCurrentUser();
        String msisdn = account.getPhoneNumber();
        msisdn = ServiceUrls.encodeUrl(msisdn);
        String requestUrl = String.format(
                DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.GET_OFFICER_LIST),
                msisdn, account.getToken());
        StringRequest getRoomTagsRequest = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "onResponse: " + response);
                        // Declared outside the try so a parse failure after the code was read
                        // reports that code. For example, 200 is reported when "listRoomv2" is
                        // malformed.
                        int code = -1;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("code")) {
                                code = jsonObject.getInt("code");
                            }
                            if (code == 200) {
                                ArrayList<OfficialAccount> searchResults = parseOfficialRooms(jsonObject);
                                roomManager.setMediaList(searchResults);
                                callback.onSuccess(searchResults);
                            } else {
                                callback.onError(code, "");
                            }
                        } catch (JSONException e) {
                            AppLogger.error(TAG, "JSONException:", e);
                            callback.onError(code, "");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "Error:", error);
                // Network failures always come back as -1 with an empty message.
                callback.onError(-1, "");
            }
        });
        VolleyRequestManager.getInstance(application).addToRequestQueue(getRoomTagsRequest, TAG, false);
    }

    /**
     * Reports one message of a room. Failures, including a missing country code or network, go to
     * onProgress with a code, and success goes to onComplete.
     */
    public void reportRoom(ChatMessage message, int type, MediaManager.ProgressCallback callback) {
        if (!accountManager.hasCountryCode() || !NetworkHelper.isNetworkAvailable(application)) {
            callback.onProgress(-1);
            return;
        }

        final String roomId = message.getRoomId();
        // Example: sender "a@x" and message id "m1" give the content "a@x|m1".
        final String content = message.getSenderJid() + "|" + message.getMessageId();

        String requestUrl = DomainManager.getInstance(application)
                .getFileApiUrl(AppConstants.ServiceCommand.REPORT_ROOM);
        AppLogger.warn(TAG, "url: " + requestUrl);
        AppLogger.warn(TAG, "content: " + content);

        final int reportType = type;
        StringRequest reportRoomRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "onResponse: reportRoomChat: " + response);
                        try {
                            int code = -1;
                            JSONObject jObject = new JSONObject(response);
                            if (jObject.has("code")) {
                                code = jObject.getInt("code");
                            }
                            if (code == 200) {
                                callback.onComplete();
                            } else {
                                callback.onProgress(code);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onProgress(-1);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "Error:", error);
                callback.onProgress(-1);
            }
        }) {
            // Volley calls this when it builds the body, so the timestamp reflects send time
            // rather than when reportRoom was called. The signature input is msisdn, roomId, type,
            // content, token and timestamp in that order, not URL-encoded, because the form
            // encoding handles escaping.
            @Override
            protected Map<String, String> getParams() {
                ReengAccount account = accountManager.getCurrentUser();
                long timeStamp = TimeHelper.getTimestamp();
                String msisdn = account.getPhoneNumber();
                String roomIdStr = roomId;
                String typeStr = String.valueOf(reportType);
                String contentStr = content;
                String token = account.getToken();
                String md5 = msisdn + roomIdStr + typeStr + contentStr + token + timeStamp;
                md5 = ServiceUrls.sendTokenAndMd5(application, md5, account.getToken());

                Map<String, String> params = new HashMap<>();
                params.put("reporter", account.getPhoneNumber());
                params.put("reported", roomId);
                params.put("reportType", String.valueOf(reportType));
                params.put("content", content);
                params.put("timestamp", String.valueOf(timeStamp));
                // The signed hash is sent alongside each value it was built from, with the same
                // timestamp.
                params.put("security", md5);
                return params;
            }
        };
        VolleyRequestManager.getInstance(application).addToRequestQueue(reportRoomRequest, TAG, false);
    }

    /**
     * Joins or follows a room. On code 200 it updates the matching room thread with the online
     * count, poster text, playlist, follow state and background, then notifies thread listeners.
     * The callback gets the playlist even when no such thread exists locally.
     */
    public void followRoom(final String roomId, final int joinState,  final MediaManager.MediaLoadCallback callback) {
        if (!accountManager.hasCountryCode() || !NetworkHelper.isNetworkAvailable(application)) {
            callback.onError(-1, null);
            return;
        }
        String requestUrl = DomainManager.getInstance(application)
                .getFileApiUrl(AppConstants.ServiceCommand.ROOM_CHAT_FOLLOW);
        StringRequest followRoomRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "onResponse: followRoomChat: " + response);
                        // Defaults used when a key is missing: code -1, 0 online, no poster, no
                        // description, no background.
                        int code = -1;
                        int roomOnline = 0;
                        String msgPoster = null;
                        String desc = null;
                        String background = null;
                        try {
                            JSONObject jObject = new JSONObject(response);
                            if (jObject.has("code")) {
                                code = jObject.getInt("code");
                            }
                            if (jObject.has("desc")) {
                                desc = jObject.getString("desc");
                            }

                            // Starts empty so the callback never receives a null list when the
                            // reply has no "playList".
                            ArrayList<MediaModel> mediaList = new ArrayList<>();
                            if (jObject.has("playList")) {
                                mediaList = parseMediaList(jObject);
                            }

                            if (jObject.has("roomOnline")) {
                                roomOnline = jObject.getInt("roomOnline");
                            }
                            if (jObject.has("msgPoster")) {
                                msgPoster = jObject.getString("msgPoster");
                            }
                            int follow = -1;
                            if (jObject.has("follow")) {
                                follow = jObject.getInt("follow");
                            }
                            if (jObject.has("background")) {
                                background = jObject.getString("background");
                            }

                            // All fields are read before the code check, so an error reply still
                            // passes its "desc" to onError.
                            if (code == 200) {
                                ChatThread roomThread = application.getMessageManager().findRoomThreadByNumber(roomId);
                                if (roomThread != null) {
                                    roomThread.setMediaCount(roomOnline);
                                    roomThread.setMediaTitle(msgPoster);
                                    roomThread.setMediaList(mediaList);
                                    // The follow value from the reply, or -1 when absent, is
                                    // stored as the thread's pinned index.
                                    roomThread.setPinnedIndex(follow);
                                    // The background string is handed on here together with the
                                    // thread.
                                    application.getMessageManager().updateThreadNameIfChanged(roomThread, background);
                                    MessageManager.notifyThreadChanged(roomThread);
                                }
                                callback.onSuccess(mediaList, roomOnline, msgPoster);
                            } else {
                                callback.onError(code, desc);
                            }
                        } catch (JSONException e) {
                            AppLogger.error(TAG, "JSONException:", e);
                            // The description is passed on if it was read before parsing failed.
                            callback.onError(-1, desc);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "Error:", error);
                callback.onError(-1, null);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                ReengAccount account = accountManager.getCurrentUser();
                long timeStamp = TimeHelper.getTimestamp();

                // The same timeStamp feeds both the encrypted payload and "reqTime", so the two
                // always match.
                String dataEncrypt = sendSecureRequest(account.getPhoneNumber(), account.getToken(), roomId, timeStamp);

                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getPhoneNumber());
                params.put("dataEncrypt", dataEncrypt);
                params.put("reqTime", String.valueOf(timeStamp));
                params.put("name", account.getName());
                params.put("roomId", roomId);
                // joinState is sent as the caller gave it.
                params.put("joinState", String.valueOf(joinState));
                return params;
            }
        };
        VolleyRequestManager.getInstance(application).addToRequestQueue(followRoomRequest, TAG, false);
    }

    /**
     * Checks the country code and the network first, then runs the IQ exchange off the main
     * thread.
     */
    public void unfollowRoom(String roomId, MediaManager.CancelCallback callback) {
        if (!accountManager.hasCountryCode() || !NetworkHelper.isNetworkAvailable(application)) {
            callback.onError2(-1, null);
            return;
        }
        new LeaveRoomTask(callback, roomId).execute();
    }

    /**
     * Inner, non-static class: it reaches the outer helper's application to send the IQ and leave
     * the room.
     */
    @SuppressLint("StaticFieldLeak")
    private class LeaveRoomTask extends AsyncTask<Void, Void, IQ> {
        private MediaManager.CancelCallback listener;
        private String roomId;

        public LeaveRoomTask(MediaManager.CancelCallback listener, String roomId) {
            this.listener = listener;
            this.roomId = roomId;
        }

        /**
         * Sends a SET IQ named "star_unfollow" to the room address and blocks this worker thread
         * until sendIqAndWait returns. Any exception yields null, which onPostExecute treats as no
         * response.
         */
        @Override
        protected IQ doInBackground(Void... args) {
            IQ leaveResponse = null;
            try {
                InfoIq leaveRequest = new InfoIq();
                leaveRequest.setType(IQ.Type.SET);
                leaveRequest.setName("star_unfollow");
                // The address is the room id with a fixed domain and resource appended.
                leaveRequest.setTo(roomId + "@room.chat.example/chat");
                leaveResponse = application.getNetworkManager().sendIqAndWait(leaveRequest, false);
                return leaveResponse;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(IQ leaveResponse) {
            super.onPostExecute(leaveResponse);
            // Only a reply of type RESULT counts as success; a null reply or any other type goes
            // to onError2 with -1.
            if (leaveResponse != null && leaveResponse.getType() != null &&
                    leaveResponse.getType() == IQ.Type.RESULT) {
                AppLogger.info(TAG, "leaveRoomChat --> success");
                // The call manager leaves the room before the listener hears of success.
                application.getCallManager().leaveRoomChat(roomId);
                listener.onCancel2();
            } else {
                AppLogger.info(TAG, "leaveRoomChat --> noResponse");
                listener.onError2(-1, null);
            }
        }
    }

    /**
     * Deleting a room is handled exactly as unfollowing, with the same callback paths and the same
     * checks.
     */
    public void deleteRoom(String roomId, MediaManager.CancelCallback callback) {
        unfollowRoom(roomId, callback);
    }
}
