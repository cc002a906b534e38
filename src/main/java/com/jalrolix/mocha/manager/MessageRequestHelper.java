/*
 * Sends three kinds of POST requests through the shared Volley queue: restoring a chat message,
 * forwarding a message as SMS, and submitting a quiz answer. Each method first checks
 * connectivity, then builds a StringRequest whose form fields come from an overridden getParams,
 * and reads a JSON reply whose status field must equal 200 to count as success. Restore and quiz
 * outcomes go back through ResultCallback. SMS outcomes go straight to the calling activity's
 * loading dialog and toasts. A successful restore also rewrites the message's type and status and
 * saves it through the MessageManager given to the constructor.
 */
package com.jalrolix.mocha.manager;

import android.content.res.Resources;
import android.support.v4.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageRequestHelper {
    private final static String TAG = "r";
    /**
     * The only place this class writes data; it receives the updated message after a restore.
     */
    private MessageManager messageStore;
    private Resources resources;
    private ApplicationController application;

    public MessageRequestHelper(MessageManager messageStore, ApplicationController application) {
        this.messageStore = messageStore;
        this.application = application;
        // Resources are cached once so that error strings can be resolved inside the Volley
        // callbacks without holding a Context there.
        resources = application.getResources();
    }

    /**
     * Each call produces one outcome: restoreMessage ends in onComplete or onError, and
     * submitQuizAnswer ends in onResult or onError.
     */
    public interface ResultCallback {
        void onError(String msg);

        void onComplete();

        void onResult(String stringContent);
    }

    /**
     * typeIQ 0 is sent as chat and 1 as groupchat; any other value is rejected before a request is
     * made. sizeOfListJID is compared with the length of the server's notsupport array to decide
     * whether a group restore can proceed.
     */
    public void restoreMessage(final ChatMessage message, final int typeIQ, final int sizeOfListJID, final ResultCallback callback) {
        if (!NetworkHelper.isConnectInternet(application)) {
            callback.onError(resources.getString(R.string.error_internet_disconnect));
        } else if (message.getStatus() == 2) {
            message.setMessageType(MessageQueries.MessageType.restore);
            message.setStatus(4);
            messageStore.updateMessage(message);
            callback.onComplete();
        } else if (typeIQ != 0 && typeIQ != 1)//type khac 1o1 hoac group
        {
            callback.onError(resources.getString(R.string.not_suppport_restore));
        } else { // type =0 hoac = 1
            String domain = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.RESTORE_MESSAGE);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, domain,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppLogger.warn(TAG, "onResponse: " + response);
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                // A reply with no code field keeps -1 and so falls into the
                                // generic error branch.
                                int code = -1;
                                if (responseObject.has("code"))
                                    code = responseObject.getInt("code");
                                if (code == 200) {
                                    // For a group with sizeOfListJID 3, a notsupport array of 2
                                    // entries still restores the message, while an array of 3
                                    // entries gives onError. A notsupport field on a one-to-one
                                    // message (typeIQ 0) is always an error.
                                    if (responseObject.has("notsupport")) {
                                        if (typeIQ == 1) // group
                                        {
                                            JSONArray jsonArray = responseObject.getJSONArray("notsupport");
                                            if (jsonArray.length() != sizeOfListJID) // van co the restore
                                            {
                                                message.setMessageType(MessageQueries.MessageType.restore);
                                                message.setStatus(4);
                                                messageStore.updateMessage(message);
                                                AppLogger.info(TAG, "RestoreReengMessage: " + String.valueOf(message));
                                                callback.onComplete();
                                            } else // khong restore dc
                                                callback.onError(resources.getString(R.string.not_suppport_restore));
                                        } else // khong restore dc
                                            callback.onError(resources.getString(R.string.not_suppport_restore));
                                    } else {
                                        // With no notsupport field the restore fully succeeded,
                                        // and the message gets the same local update as in the
                                        // status 2 path.
                                        message.setMessageType(MessageQueries.MessageType.restore);
                                        message.setStatus(4);
                                        messageStore.updateMessage(message);
                                        AppLogger.info(TAG, "RestoreReengMessage: " + String.valueOf(message));
                                        callback.onComplete();
                                    }
                                } else {
                                    callback.onError(resources.getString(R.string.e601_error_but_undefined));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onError(resources.getString(R.string.e500_internal_server_error));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures such as timeouts or HTTP errors end here, not in the
                    // listener above.
                    callback.onError(resources.getString(R.string.e604_error_connect_server));
                    AppLogger.error(TAG, "VolleyError", error);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    AccountManager accountManager = application.getAccountManager();
                    Map<String, String> params = new HashMap<>();
                    // getParams runs when Volley builds the request body, so this timestamp
                    // reflects send time rather than the time of the restoreMessage call.
                    long timeStamp = TimeHelper.getCurrentTime();
                    String strType = "";
                    if (typeIQ == 0) {
                        strType = Message.Type.chat.toString();
                    } else if (typeIQ == 1) {
                        strType = Message.Type.groupchat.toString();
                    }
                    // The fields are concatenated with no separators, in this fixed order, before
                    // being passed with the region to sendTokenAndMd5. The from, to, msgid, type
                    // and timestamp parameters below carry the same values, so they must stay
                    // consistent with this string.
                    String data = message.getSender() + message.getReceiver() + message.getPacketId() + strType + accountManager.getRegion() + timeStamp;
                    String security = ServiceUrls.sendTokenAndMd5(application, data, accountManager.getRegion());
                    params.put("from", message.getSender());
                    params.put("to", message.getReceiver());
                    params.put("msgid", message.getPacketId());
                    params.put("type", strType);
                    params.put("timestamp", String.valueOf(timeStamp));
                    params.put("security", security);
                    return params;
                }
            };
            // Requests are tagged with TAG in the shared queue.
            VolleyRequestManager.getInstance(application).addToRequestQueue(stringRequest, TAG, false);
        }
    }

    /**
     * Feedback goes to the activity, not to a callback. The loading dialog shown here is hidden on
     * both the success and the error path, and a toast appears only on failure; a 200 reply shows
     * nothing.
     */
    public void sendSmsMessage(final ChatMessage message, final BaseSlidingFragmentActivity activity, FragmentManager mFragmentManager) {
        if (NetworkHelper.isConnectInternet(activity)) {
            activity.showLoadingDialog(null,
                    resources.getString(R.string.waiting));
            String domain = DomainManager.getInstance(activity).getFileApiUrl(AppConstants.ServiceCommand.MOCHA_2_SMS);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, domain,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppLogger.warn(TAG, "onResponse: " + response);
                            // The dialog is hidden before parsing, so it is dismissed even when
                            // the JSON below throws.
                            activity.hideLoadingDialog();
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                int code = -1;
                                if (responseObject.has("code"))
                                    code = responseObject.getInt("code");
                                // A missing code keeps -1, so it is treated like any non-200
                                // reply.
                                if (code != 200) {
                                    activity.showToast(resources.getString(R.string.e601_error_but_undefined), 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                activity.showToast(resources.getString(R.string.e500_internal_server_error), 1);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLogger.error(TAG, "VolleyError", error);
                    activity.hideLoadingDialog();
                    activity.showToast(resources.getString(R.string.e604_error_connect_server), 1);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    AccountManager accountManager = application.getAccountManager();
                    Map<String, String> params = new HashMap<>();
                    long timeStamp = TimeHelper.getCurrentTime();
                    // Unlike restore, the signed string starts with the account's own number
                    // rather than the message sender, and it includes the content and subtype. Its
                    // order must match the msisdn, to, content, packetid, subtype and timestamp
                    // fields sent below.
                    String data = accountManager.getUserNumber() + message.getReceiver() + message.getContent() + message.getPacketId() + message.getMessageType().toString() + accountManager.getRegion() + timeStamp;
                    String security = ServiceUrls.sendTokenAndMd5(application, data, accountManager.getRegion());
                    params.put("msisdn", accountManager.getUserNumber());
                    params.put("to", message.getReceiver());
                    params.put("content", message.getContent());
                    params.put("packetid", message.getPacketId());
                    params.put("subtype", message.getMessageType().toString());
                    params.put("timestamp", String.valueOf(timeStamp));
                    params.put("security", security);
                    return params;
                }
            };
            VolleyRequestManager.getInstance(activity).addToRequestQueue(stringRequest, TAG, false);
        } else {
            activity.showToast(resources.getString(R.string.error_internet_disconnect), 1);
        }
    }

    /**
     * This request carries the account token directly instead of a sendTokenAndMd5 value. The
     * reply uses an errorCode key, not code.
     */
    public void submitQuizAnswer(final String answer, final String questionId, final ResultCallback callback) {
        if (!NetworkHelper.isConnectInternet(application)) {
            callback.onError(resources.getString(R.string.error_internet_disconnect));
        } else {
            String domain = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.SET_ANSWER_FUN_QUIZ);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, domain,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppLogger.warn(TAG, "onResponse: " + response);
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                int errorCode = -1;
                                if (responseObject.has("errorCode"))
                                    errorCode = responseObject.getInt("errorCode");
                                if (errorCode == 200) {
                                    // When the reply has no content field, onResult receives an
                                    // empty string.
                                    String content = "";
                                    if (responseObject.has("content"))
                                        content = responseObject.getString("content");
                                    if (responseObject.has("correct"))
                                        responseObject.getInt("correct");
                                    callback.onResult(content);
                                } else {
                                    callback.onError(resources.getString(R.string.e601_error_but_undefined));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(resources.getString(R.string.e500_internal_server_error));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLogger.error(TAG, "VolleyError", error);
                    callback.onError(resources.getString(R.string.e604_error_connect_server));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // A current account must exist when Volley builds the body; its phone number
                    // and token identify the caller.
                    ReengAccount reengAccount = application.getAccountManager().getCurrentUser();
                    Map<String, String> params = new HashMap<>();
                    params.put("msisdn", reengAccount.getPhoneNumber());
                    params.put("token", reengAccount.getToken());
                    params.put("questionId", questionId);
                    params.put("answer", answer);
                    return params;
                }
            };
            VolleyRequestManager.getInstance(application).addToRequestQueue(stringRequest, TAG, false);
        }
    }
}
