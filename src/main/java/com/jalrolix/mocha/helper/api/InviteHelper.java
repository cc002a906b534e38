/*
 * Sends a friend-invitation request to the server and reports the outcome through the calling
 * activity's progress dialog, toasts and info dialogs. Two entry points, inviteFriends and
 * sendInvite, post at once. The other entry points, recommendFriend, inviteFriend and
 * showInviteDialog, first show a confirmation dialog; its accept action, menu id 146, calls
 * inviteFriends with a one-number list. sendInviteRequest fills the singleton's cached managers,
 * resources and preferences from the first app and activity it sees, then queues a signed POST
 * whose parameters are built when Volley sends it. Transport failures go to handleError, and
 * server replies are decoded in the response listener.
 */
package com.jalrolix.mocha.helper.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.AppConstants.ServiceCommand;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ErrorMessageMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invite friends helper
 */
public class InviteHelper {

    /**
     * Serves both as the log tag and as the tag each request from this class is queued under.
     */
    private static final String TAG = "e";

    /**
     * Single shared instance, created on the first getInstance call; the cached fields below live
     * as long as it does.
     */
    private static InviteHelper instance;

    /**
     * These four fields are filled only when empty, on a sendInviteRequest call, and never
     * replaced, so later calls reuse the values from the first app and activity. The response
     * listener reads contactStore, resources and preferences, and they are set before the request
     * is queued.
     */
    private ContactManager contactStore;
    private AccountManager userStore;
    private Resources resources;
    private SharedPreferences preferences;

    private InviteHelper() {
    }

    public static InviteHelper getInstance() {
        if (instance == null) {
            instance = new InviteHelper();
        }
        return instance;
    }

    /**
     * handle error Volley
     */
    private void handleError(VolleyError error, final ApplicationController app, BaseSlidingFragmentActivity activity) {
        // Maps the Volley error subclass to a user message. Network, auth-failure and timeout
        // errors each get a fixed string, and any other error gets the undefined-error string, all
        // shown through showInfoDialog. A ServerError instead shows the message ErrorMessageMapper
        // gives for code 501 and returns early.
        activity.dismissProgressDialog();
        int messageId;
        if (error instanceof NetworkError) {
            AppLogger.info(TAG, "NetworkError:");
            messageId = R.string.error_internet_disconnect;
        } else if (error instanceof ServerError) {
            AppLogger.info(TAG, "ServerError:");
            // Every ServerError is reported as code 501, whatever HTTP status it carries.
            int errorCode = 501;
            activity.showInfoDialogByRes(ErrorMessageMapper.getErrorMessageRes(errorCode), null);
            return;
        } else if (error instanceof AuthFailureError) {
            AppLogger.info(TAG, "AuthFailureError:");
            messageId = R.string.e604_error_connect_server;
        } else if (error instanceof TimeoutError) {
            AppLogger.info(TAG, "TimeoutError:");
            messageId = R.string.error_time_out;
        } else {
            AppLogger.info(TAG, "unexpected error " + error.toString());
            messageId = R.string.e601_error_but_undefined;
        }
        activity.showInfoDialog(app.getString(messageId), null);
    }

    /**
     * Shows the progress dialog, fills any empty cached fields, then queues the POST to url;
     * either listener dismisses the dialog. listFriends is read inside getParams, so its contents
     * at send time are what get posted.
     */
    private void sendInviteRequest(final ApplicationController app, final BaseSlidingFragmentActivity activity,
                                   final ArrayList<String> listFriends, final boolean finishOnComplete, final String url) {
        activity.showProgressDialog(app.getString(R.string.title_invite_friend), app.getString(R.string.waiting));
        if (contactStore == null) {
            contactStore = app.getContactManager();
        }
        if (userStore == null) {
            userStore = app.getAccountManager();
        }
        if (resources == null) {
            resources = app.getResources();
        }
        if (preferences == null) {
            // The lucky code from a successful reply is stored in this private preferences file
            // under the luckyCode key.
            preferences = activity.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        }

        StringRequest req = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "onResponse:" + response);
                        try {
                            activity.dismissProgressDialog();
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply without code counts as -1 and falls to the generic
                            // server-error toast below; a code that is not an integer throws and
                            // lands in the catch.
                            int code = jsonObject.has("code") ? jsonObject.getInt("code") : -1;
                            if (code == 200) {
                                // On code 200 with an invalidUser array, this branch is taken and
                                // the lucky-code and completion handling below are skipped, so
                                // finishOnComplete does not close the screen. The invalid numbers
                                // are joined into display names by ContactManager and substituted
                                // into the server's invalidUserDesc format. For example, a format
                                // "%s not found" with two numbers shows their two joined names.
                                // With no invalidUserDesc, or an empty array, nothing is shown.
                                if (jsonObject.has("invalidUser")) {
                                    JSONArray jsonInvalidFriends = jsonObject.getJSONArray("invalidUser");
                                    if (jsonInvalidFriends != null && jsonInvalidFriends.length() > 0) {
                                        ArrayList<String> listInvalidTmps = new ArrayList<>();
                                        for (int i = 0; i < jsonInvalidFriends.length(); i++) {
                                            listInvalidTmps.add(jsonInvalidFriends.getString(i));
                                        }
                                        String numberError = contactStore.joinDisplayNames(listInvalidTmps);
                                        if (jsonObject.has("invalidUserDesc")) {
                                            String textError = String.format(jsonObject.getString("invalidUserDesc"), numberError);
                                            activity.showToastWithDuration(textError, Toast.LENGTH_LONG);
                                        }
                                    }
                                } else if (jsonObject.has("luckyCode")) {
                                    //--> nhan dc ma lucky code
                                    String luckyCode = jsonObject.getString(
                                            "luckyCode");
                                    // commit() writes the preference synchronously before
                                    // returning, unlike apply().
                                    preferences.edit().putString("luckyCode", luckyCode).commit();
                                    activity.showToastWithDuration(resources.getString(R.string.msg_invite_complate), Toast.LENGTH_LONG);
                                    // canContinue returns true, so the lucky-code branch ends here
                                    // after one toast and does not navigate back even when
                                    // finishOnComplete is set.
                                    if (canContinue(app, activity)) {
                                        return;
                                    }
                                    activity.showToastWithDuration(resources.getString(R.string.msg_invite_complate), Toast.LENGTH_LONG);
                                    if (finishOnComplete) {
                                        activity.onBackPressed();
                                    }
                                } else {
                                    activity.showToastWithDuration(resources.getString(R.string.msg_invite_complate), Toast.LENGTH_LONG);
                                    // Going back is done only when the caller asked for it;
                                    // otherwise the screen stays open after the completion toast.
                                    if (finishOnComplete) {
                                        activity.onBackPressed();
                                    }
                                }
                            } else {
                                // Any code other than 200, including a missing code read as -1,
                                // gets the internal-server-error toast.
                                activity.showToastWithDuration(resources.getString(R.string.e500_internal_server_error), Toast.LENGTH_LONG);
                            }
                        } catch (Exception e) {
                            // Malformed JSON, wrong value types and a bad invalidUserDesc format
                            // all end here with the undefined-error toast; the dialog was already
                            // dismissed at the top of the try.
                            e.printStackTrace();
                            activity.showToastWithDuration(resources.getString(R.string.e601_error_but_undefined), Toast.LENGTH_LONG);
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                activity.dismissProgressDialog();
                // handleError picks and shows the user-facing message for the error type.
                handleError(error, app, activity);
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // Runs when Volley builds the POST body, so the current user and the timestamp are
                // read at send time, and a current account must exist by then.
                ReengAccount userInfo = userStore.getCurrentUser();
                Map<String, String> params = new HashMap<>();
                // Copying into a HashSet drops duplicate numbers, so [a, b, a] is sent as two
                // receivers. The array order follows the set's iteration, not the caller's list.
                // The same JSON string goes into both the receivers field and the signed input, so
                // the two agree.
                HashSet<String> set = new HashSet<>(listFriends);
                long timeStamp = TimeHelper.getCurrentTime();
                JSONArray jsArray = new JSONArray();
                for (String anSet : set) {
                    jsArray.put(anSet);
                }
                String listFriendJson = jsArray.toString();
                // The signed input is phone number, receivers JSON, token and timestamp
                // concatenated with no separators. For example, phone 123, list ["9"], token t and
                // time 1000 give 123["9"]t1000. The same timestamp is posted alongside it.
                String mdSecurity = userInfo.getPhoneNumber() + listFriendJson + userInfo.getToken() + timeStamp;
                String security = ServiceUrls.sendTokenAndMd5(app, mdSecurity, userInfo.getToken());
                params.put("msisdn", userInfo.getPhoneNumber());
                params.put("receivers", listFriendJson);
                params.put("timestamp", String.valueOf(timeStamp));
                params.put("security", security);
                return params;
            }
        };
        // Queued asynchronously under TAG; this method returns before any response arrives.
        VolleyRequestManager.getInstance(activity).addToRequestQueue(req, TAG, false);
    }

    private boolean canContinue(ApplicationController app, BaseSlidingFragmentActivity activity) {
        // Returns true for every input, so the caller takes its early-return path.
        return true;
    }

    public void recommendFriend(final ApplicationController app, final BaseSlidingFragmentActivity activity,
                                FragmentManager fragmentManager, String nameOfFriend,
                                final String numberOfFriend, final boolean finishOnComplete) {
        // The dialog text inserts nameOfFriend into the recommend_invite_friend string. The
        // callback acts only on menu id 146, the same id passed to showInviteDialog below, so any
        // other dialog action sends nothing.
        String note = app.getString(R.string.note_title);
        String content = String.format(app.getString(R.string.recommend_invite_friend), nameOfFriend);
        ClickHandler.ClickCallback clickCallback = new ClickHandler.ClickCallback() {
            @Override
            public void onItemClick2(View v, Object item, int menuId) {
                // 146 must equal the id given to showInviteDialog at the end of this method; if
                // they differ, accepting the dialog does nothing.
                if (menuId == 146) {
                    final ArrayList<String> listInvite = new ArrayList<>();
                    listInvite.add(numberOfFriend);
                    inviteFriends(app, activity, listInvite, finishOnComplete);
                    AppLogger.info(TAG, "ACCEPT_RECOMMEND_FRIEND");
                }
            }
        };
        DialogHelper.getInstance(app).showInviteDialog(fragmentManager, note, content, clickCallback, numberOfFriend, 146);
    }

    public void inviteFriends(final ApplicationController app, final BaseSlidingFragmentActivity activity,
                              final ArrayList<String> listFriends, final boolean finishOnComplete) {
        // The endpoint URL is looked up through DomainManager on every call rather than cached.
        String url = DomainManager.getInstance(app).getFileApiUrl(ServiceCommand.INVITE_FRIENDS);
        sendInviteRequest(app, activity, listFriends, finishOnComplete, url);
    }

    public void inviteFriend(ApplicationController app, BaseSlidingFragmentActivity activity,
                             FragmentManager fragmentManager, String nameOfFriend,
                             String numberOfFriend, boolean finishOnComplete) {
        // Shows the confirmation dialog first, exactly as showInviteDialog does, rather than
        // sending at once.
        recommendFriend(app, activity, fragmentManager, nameOfFriend, numberOfFriend, finishOnComplete);
    }

    public void showInviteDialog(ApplicationController app, BaseSlidingFragmentActivity activity,
                                 FragmentManager fragmentManager, String nameOfFriend,
                                 String numberOfFriend, boolean finishOnComplete) {
        recommendFriend(app, activity, fragmentManager, nameOfFriend, numberOfFriend, finishOnComplete);
    }

    public void sendInvite(ApplicationController app, BaseSlidingFragmentActivity activity,
                           ArrayList<String> listFriends, boolean finishOnComplete) {
        // Sends immediately without a confirmation dialog, the same as inviteFriends.
        inviteFriends(app, activity, listFriends, finishOnComplete);
    }
}
