/*
 * Posts an app-install log for a track and reports the outcome to an InstallAppLogListener. A
 * lazily created shared instance is available through getInstance. The caller's state picks every
 * value: state 5 sends install status 1 and reports 2 on success or 1 on failure, while any other
 * state sends 0 and reports 4 either way. Parameters are built and signed when Volley asks for the
 * body.
 */
package com.jalrolix.mocha.restful;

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
import com.jalrolix.mocha.manager.AppStatusManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an app-install log for a MediaTrack, with the parameters signed through
 * ServiceUrls.sendTokenAndMd5.
 */
public class InstallAppLogger {

    private static final String TAG = "b";
    private static InstallAppLogger instance;
    private ApplicationController app;
    private ReengAccount user;
    private AppStatusManager messageDao;

    public InstallAppLogger(ApplicationController app) {
        this.app = app;
        this.user = app.getAccountManager().getCurrentAccount();
        messageDao = app.getResourceManager();
    }

    /**
     * The first call creates the instance with its context; later calls return that same instance
     * and ignore the argument.
     */
    public static InstallAppLogger getInstance(ApplicationController context) {
        if (instance == null) {
            instance = new InstallAppLogger(context);
        }
        return instance;
    }

    public void sendInstallAppLog(final MediaTrack track,
                                  final InstallAppLogListener listener, final int state) {
        String URL_AdTrackCPI = DomainManager.getInstance(app).getFileApiUrl(AppConstants.ServiceCommand.SEND_LOG_APP);
        // The account is read again on every call, and with no account the listener gets a failure
        // at once and no request is queued.
        user = app.getAccountManager().getCurrentAccount();
        if (user == null) {
            AppLogger.warn(TAG, "Null cmnr");
            listener.onFailure(track, state == 5 ? 1 : 4);
            return;
        }
        AppLogger.warn(TAG, URL_AdTrackCPI);
        // khoi tao request voi cac tham so dau vao
        StringRequest strReq = new StringRequest(Request.Method.POST, URL_AdTrackCPI,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "onResponse: " + response);
                        try {
                            JSONObject jsonObjectData = new JSONObject(response);
                            // Defaults to -1 when the reply has no "code" field, so only an
                            // explicit 200 counts as success.
                            int code = -1;
                            if (jsonObjectData.has("code")) {
                                code = jsonObjectData.optInt("code");
                            }
                            if (code == 200) {
                                AppLogger.warn(TAG, "SUCCESS");
                                listener.onSuccess(track, state == 5 ? 2 : 4);
                            } else {
                                listener.onFailure(track, state == 5 ? 1 : 4);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(track, state == 5 ? 1 : 4);

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(track, state == 5 ? 1 : 4);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // khoi tao cac tham so can gui len server
                Map<String, String> params = new HashMap<String, String>();
                String msisdn = user.getPhoneNumber();
                String packageName = track.getPackageName();
                String app_id = String.valueOf(track.getId());
                // logtime and timestamp are read separately, so they can differ by a few
                // milliseconds.
                String logtime = String.valueOf(TimeHelper.getCurrentTime());
                String device_id = DeviceUtils.getDeviceId2(app);
                String install_status = String.valueOf(state == 5 ? 1 : 0);
                String timestamp = String.valueOf(TimeHelper.getCurrentTime());
                params.put("msisdn", msisdn);
                params.put("package_name", packageName);
                params.put("app_id", app_id);
                params.put("device_id", device_id);
                params.put("logtime", logtime);
                params.put("state", install_status);
                params.put("timestamp", timestamp);

                // The signed order differs from the parameter order: device_id comes before
                // logtime, and the token is inserted before the timestamp. The server must join
                // the values the same way for the hash to match.
                String data = msisdn + packageName + app_id + device_id
                        + logtime + install_status + user.getToken() + timestamp;

                params.put("security", ServiceUrls.sendTokenAndMd5(app, data, user.getToken()));
                return params;
            }
        };

        //add them vao requestqueue kem theo Tag
        VolleyRequestManager.getInstance(app).addToRequestQueue(strReq, "SEND_INSTALL_APP_LOG", false);
    }

    public interface InstallAppLogListener {
        void onSuccess(MediaTrack track, int state);

        void onFailure(MediaTrack track, int state);

    }
}
