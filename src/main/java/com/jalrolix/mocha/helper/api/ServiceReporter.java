/*
 * Static POST calls for two endpoints. sendFakeMo sends a signed command and channel for the
 * current user, then reports success or a single generic error message to an optional callback.
 * reportLockAccount posts a username and a text line built from a token and an error, and only
 * logs the outcome. Each request is an anonymous StringRequest whose getParams runs when Volley
 * sends it, and both are queued under the same TAG.
 */
package com.jalrolix.mocha.helper.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.AppConstants.ServiceCommand;
import com.jalrolix.mocha.log.AppLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceReporter {
    private static final String TAG = "g";

    /**
     * callback may be null, since every branch checks it. A non-200 code, an unparsable body and a
     * network error all pass the same undefined-error message, so the caller cannot tell them
     * apart.
     */
    public static void sendFakeMo(final ApplicationController context, final String cmd, final String channel,
                                  final MoCallback callback) {
        String url = DomainManager.getInstance(context).getFileApiUrl(ServiceCommand.FAKE_MO);
        StringRequest request = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "onResponse" + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply without code counts as -1 and takes the error branch.
                            int errorCode = jsonObject.has("code")
                                    ? jsonObject.getInt("code") : -1;
                            if (errorCode == 200) {
                                if (callback != null)
                                    callback.onSuccess();
                            } else {
                                if (callback != null)
                                    callback.onError(context.getResources().getString(R.string.e601_error_but_undefined));
                            }
                        } catch (JSONException e) {
                            // Only JSONException is caught here; the callback is told before the
                            // stack trace is printed.
                            if (callback != null)
                                callback.onError(context.getResources().getString(R.string.e601_error_but_undefined));


                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (callback != null)
                    callback.onError(context.getResources().getString(R.string.e601_error_but_undefined));

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Account and time are read at send time, so the current user must exist when
                // Volley builds the body.
                long currentTime = TimeHelper.getCurrentTime();
                ReengAccount account = context.getAccountManager().getCurrentUser();
                String msisdn = account.getPhoneNumber();
                String token = account.getToken();
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", account.getPhoneNumber());
                params.put("cmd", cmd);
                params.put("channel", channel);
                params.put("timestamp", String.valueOf(currentTime));
                // The signed input is msisdn, cmd, channel, token and time joined without
                // separators. For example, 555, SUB, SMS, tk and 42 give 555SUBSMStk42. The
                // variable named timestamp holds the sendTokenAndMd5 result posted as security;
                // the posted timestamp field is currentTime.
                String security = msisdn + cmd + channel + token + currentTime;
                String timestamp = ServiceUrls.sendTokenAndMd5(context, security, account.getToken());
                params.put("security", timestamp);
                return params;

            }
        };
        VolleyRequestManager.getInstance(context).addToRequestQueue(request, TAG, false);
    }

    /**
     * There is no callback: success and failure are only logged. The token and error reach the
     * server inside the data field as text built by buildReportData.
     */
    public static void reportLockAccount(final ApplicationController applicationController, final String username,
                                         final String token, final String error) {
        String url = DomainManager.getInstance(applicationController).
                getFileApiUrl(ServiceCommand.REPORT_ERROR);
        StringRequest request = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.info(TAG, "reportLockAccount onResponse" + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.info(TAG, "reportLockAccount onErrorResponse" + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                String data = buildReportData(token, error);
                params.put("data", data);
                return params;
            }
        };
        VolleyRequestManager.getInstance(applicationController).addToRequestQueue(request, TAG, false);
    }

    /**
     * Builds "token: <token>; error: <error> CLIENT_TYPE: Android". For example, token abc and
     * error locked give "token: abc; error: locked CLIENT_TYPE: Android". A null argument appends
     * the text null.
     */
    private static String buildReportData(String token, String error) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("token: ");
        stringBuilder.append(token);
        stringBuilder.append("; ");
        stringBuilder.append("error: ");
        stringBuilder.append(error);
        stringBuilder.append(" CLIENT_TYPE: Android");
        return stringBuilder.toString();
    }

    /**
     * Outcome of sendFakeMo; onError receives an already localized message, not a code.
     */
    public interface MoCallback {
        void onSuccess();

        void onError(String des);
    }
}
