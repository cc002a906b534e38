/*
 * Sends game activity logs by POST and fetches a game list by GET through the shared Volley queue.
 * Both requests sign their values: the values and the account token are joined in a fixed order
 * and passed to ServiceUrls.sendTokenAndMd5, and the result is sent as "security". The account is
 * read once in the constructor and shared by both methods. sendGameLog hands the Volley callbacks
 * through untouched, while getGameList inspects the reply and reports to a GameListListener.
 */
package com.jalrolix.mocha.restful;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.MediaTrack;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send log in games
 */
public class GameLogSender {
    private static final String TAG = "d";
    private ApplicationController app;
    /**
     * Captured once in the constructor, so this instance keeps using that account's number and
     * token even if the current account changes later.
     */
    private ReengAccount user;

    public GameLogSender(ApplicationController context) {
        this.app = context;
        this.user = app.getAccountManager().getCurrentAccount();
    }

    /**
     * The parameters are built in getParams, which Volley calls when it needs the body, so the
     * time values reflect when the request is sent, not when this method ran.
     */
    public void sendGameLog(final MediaTrack track, Response.Listener<String> listener, Response.ErrorListener errorListener, final int type) {
        String URL_AdTrackCPI = DomainManager.getInstance(app).getFileApiUrl(AppConstants.ServiceCommand.COGAGAME_LOG);
        AppLogger.warn(TAG, URL_AdTrackCPI);
        // khoi tao request voi cac tham so dau vao
        StringRequest strReq = new StringRequest(Request.Method.POST, URL_AdTrackCPI,
                listener,
                errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // khoi tao cac tham so can gui len server
                Map<String, String> params = new HashMap<>();
                String msisdn = user.getPhoneNumber();
                String gameId = String.valueOf(track.getId());
                String gameName = track.getName();
                String source = track.getSourceLink();
                // A fixed value is always sent as the email.
                String mailId = "app.example";
                // Read separately from timestamp below, so the two can differ by a few
                // milliseconds.
                String date = String.valueOf(TimeHelper.getCurrentTime());
                String imei = DeviceUtils.getDeviceId2(app);
                // The stored gender is shifted by one, so a stored 0 is sent as "1".
                String gender = String.valueOf(user.getGender() + 1);
                String birthday = String.valueOf(TimeHelper.getYear(user.getBirthdayMillis()));
                String type_ = String.valueOf(type);
                String timestamp = String.valueOf(TimeHelper.getCurrentTime());
                StringBuilder string = new StringBuilder();

                params.put("Msisdn", msisdn);
                params.put("GameId", gameId);
                params.put("GameName", gameName);
                params.put("SourceLink", source);
                params.put("Email", mailId);
                params.put("RegisterDate", date); // Thoi diem hien tai
                params.put("Imei", imei); // imei nguoi dung
                params.put("SexID", gender); // gender_code
                params.put("BirthYear", birthday); // nam sinh nguoi dung
                params.put("Type", type_);
                params.put("timestamp", timestamp);

                // The signed string holds the same values as the parameters, in the same order,
                // except that the token is inserted before the timestamp. The server must join
                // them identically, so reordering these lines changes the hash.
                string.append(msisdn);
                string.append(gameId);
                string.append(gameName);
                string.append(source);
                string.append(mailId);
                string.append(date);
                string.append(imei);
                string.append(gender);
                string.append(birthday);
                string.append(type_);
                string.append(user.getToken());
                string.append(timestamp);

                String security = ServiceUrls.sendTokenAndMd5(app, string.toString(), user.getToken());

                params.put("security", security);

                AppLogger.warn(TAG, security);

                return params;
            }
        };

        //add them vao requestqueue kem theo Tag
        VolleyRequestManager.getInstance(app).addToRequestQueue(strReq, "TAG_SEND_LOG", false);
    }

    /**
     * The page size is fixed at 20. The msisdn and imei are URL-encoded before they are joined and
     * signed, so the hash covers the encoded forms, while the token is joined as it is.
     */
    public void getGameList(final GameListListener listener, int type) {

        String msisdn = ServiceUrls.encodeUrl(user.getPhoneNumber());
        String size = String.valueOf(20);
        String type_ = String.valueOf(type);
        String imei = ServiceUrls.encodeUrl(DeviceUtils.getDeviceId2(app));
        String timestamp = String.valueOf(TimeHelper.getCurrentTime());
        String token = user.getToken();
        // The hash is URL-encoded as well, since it is placed directly into the query string.
        String security = ServiceUrls.encodeUrl(ServiceUrls.sendTokenAndMd5(app,
                msisdn + size + type_ + imei + token + timestamp, user.getToken()));

        // The service URL is used as a format string, and the values fill its placeholders in the
        // order msisdn, size, type, imei, timestamp, security.
        String url = String.format(DomainManager.getInstance(app).getFileApiUrl(AppConstants.ServiceCommand.COGAGAME_GET_LIST),
                msisdn, size, type_, imei, timestamp, security);

        AppLogger.warn(TAG, url);

        // khoi tao request voi cac tham so dau vao
        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "onResponse: " + response);
                        try {
                            JSONObject jsonObjectData = new JSONObject(response);
                            // optString returns an empty string when "code" is absent, so a reply
                            // with any "code" value at all is reported as an error, and only a
                            // reply without one reaches onResponse.
                            String error = jsonObjectData.optString("code");
                            if (!TextUtils.isEmpty(error)) {
                                listener.onError(new VolleyError());
                            } else {
                                listener.onResponse(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(new VolleyError());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        listener.onError(volleyError);
                    }
                });
        //add them vao requestqueue kem theo Tag
        VolleyRequestManager.getInstance(app).addToRequestQueue(strReq, "TAG_GET_LIST", true);
    }

    /**
     * Receives either the raw JSON text of a successful list reply or a VolleyError; parse
     * failures and coded replies arrive as an empty VolleyError.
     */
    public interface GameListListener {
        void onResponse(String string);

        void onError(VolleyError error);
    }

}
