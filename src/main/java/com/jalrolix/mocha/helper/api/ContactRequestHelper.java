/*
 * Sends the signed-in user's contact, block-list and social-friend requests to server endpoints
 * through Volley and reports each outcome through small callback interfaces. Each request first
 * checks that the account has a country code, gets its URL from DomainManager, and then either
 * formats signed query values into a GET URL or supplies signed form fields from getParams of a
 * POST request. The security value comes from ServiceUrls over a plain concatenation of the sent
 * fields, the user token and a timestamp, so the signed string and the sent fields must stay in
 * step. Replies are read as JSON where only code 200 counts as success; other codes are passed to
 * onError as they are, and parse or network failures become onError(-1). One shared instance holds
 * the application and its contact and account managers, and several alias methods forward to the
 * same request methods.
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
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.onmedia.OfficalAccountOnMedia;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.AppConstants.ServiceCommand;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ContactManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles contact, block list and social friend api requests.
 */
public class ContactRequestHelper {
    /**
     * Serves as both the log tag and the Volley request tag for every request queued here, so all
     * requests from this class share one tag in the queue.
     */
    private static final String TAG = "b";
    /**
     * Created on the first getInstance call; the app passed on later calls is ignored.
     */
    private static ContactRequestHelper instance = null;
    private ApplicationController app;
    /**
     * Both managers are taken from the app once, at construction; the account's number and token
     * are read from accountBusiness each time a request is built, never stored here.
     */
    private ContactManager contactBusiness;
    private AccountManager accountBusiness;

    private ContactRequestHelper(ApplicationController app) {
        this.app = app;
        contactBusiness = app.getContactManager();
        accountBusiness = app.getAccountManager();
    }

    /**
     * Returns the one shared helper, building it with this call's app only when none exists yet.
     */
    public static ContactRequestHelper getInstance(ApplicationController app) {
        if (instance == null) {
            instance = new ContactRequestHelper(app);
        }
        return instance;
    }

    /**
     * Maps the action code to a media API endpoint: 0 send request, 1 cancel own request, 2 accept
     * request, 3 cancel friend. Any other value, for example 7, leaves the empty string, which
     * requestSocialFriend answers with onError(-1) without sending anything.
     */
    private String getSocialRequestUrl(int action) {
        String url = "";
        if (action == 0) {
            url = DomainManager.getInstance(app).getMediaApiUrl(ServiceCommand.SOCIAL_SEND_REQUEST);
        } else if (action == 1) {
            url = DomainManager.getInstance(app).getMediaApiUrl(ServiceCommand.SOCIAL_CANCEL_MY_REQUEST);
        } else if (action == 2) {
            url = DomainManager.getInstance(app).getMediaApiUrl(ServiceCommand.SOCIAL_ACCEPT_REQUEST);
        } else if (action == 3) {
            url = DomainManager.getInstance(app).getMediaApiUrl(ServiceCommand.SOCIAL_CANCEL_FRIEND);
        }
        return url;
    }

    /**
     * Builds contacts from a reply's "contacts" array, giving each one the reply-wide "timestamps"
     * value (run through TimeHelper.toMillis, or 0 when the key is missing) and type 1. Returns
     * null when "contacts" is absent and an empty list when the array is empty, so callers'
     * onSuccess can get either. A value of the wrong JSON type throws JSONException, which each
     * caller's listener catches and turns into onError(-1).
     */
    private ArrayList<ContactModel> parseContactList(JSONObject jsonObject) throws JSONException {
        long timestamp = 0;
        if (jsonObject.has("timestamps")) {
            timestamp = TimeHelper.toMillis(jsonObject.getLong("timestamps"));
        }
        if (jsonObject.has("contacts")) {
            ArrayList<ContactModel> list = new ArrayList<>();
            JSONArray jsonArray = jsonObject.getJSONArray("contacts");
            if (jsonArray != null && jsonArray.length() > 0) {
                int listSize = jsonArray.length();
                for (int i = 0; i < listSize; i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    ContactModel contact = new ContactModel();
                    contact.parseFromJson(entry, timestamp);
                    contact.setType(1);
                    list.add(contact);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Turns phone numbers into an array of {"cmsisdn": number} objects. getContactsByPhoneNumbers
     * and removeContact send it as their payload, while removeBlockList uses it only to decide
     * whether to go on. Null or empty input gives null, which the callers treat as a reason to
     * stop. Duplicates are dropped through a HashSet, so ["a", "a", "b"] yields two objects, and
     * their order follows the set's iteration, not the input.
     */
    private JSONArray toPhoneJsonArray(ArrayList<String> phoneNumbers) {
        if (phoneNumbers == null || phoneNumbers.isEmpty()) return null;
        JSONArray jsonArray = new JSONArray();
        HashSet<String> listPhoneNumber = new HashSet<>(phoneNumbers);
        try {
            for (String phone : listPhoneNumber) {
                JSONObject item = new JSONObject();
                item.put("cmsisdn", phone);
                jsonArray.put(item);
            }
        } catch (JSONException e) {
            // Any JSONException drops the whole array and returns null, which callers handle the
            // same way as empty input.
            e.printStackTrace();
            return null;
        }
        return jsonArray;
    }

    /**
     * convert list contact to json array
     */
    private JSONArray toContactJsonArray(ArrayList<ContactModel> contacts, boolean isAddressBook) {
        // Unlike toPhoneJsonArray, null or empty input yields an empty array, never null, so the
        // callers' null checks on the result do not catch an empty list; addContact with an empty
        // list would send "[]".
        JSONArray jsonArray = new JSONArray();
        if (contacts == null || contacts.isEmpty()) return jsonArray;

        //remove trung
        HashSet<ContactModel> contacSet = new HashSet<>(contacts);
        AppLogger.warn(TAG, "request getJsonArrayFromListPhoneNumber size : " + contacSet.size());

        for (ContactModel contact : contacSet) {
            // The isAddressBook flag is handed to each contact's toJsonObject; both callers in
            // this class pass true.
            jsonArray.put(contact.toJsonObject(isAddressBook));
        }
        return jsonArray;
    }

    /**
     * set danh bạ lên server
     *
     * @param callback
     */
    public void syncAllContacts(final ContactSetCallback callback) {
        // The contacts come from contactBusiness.getPhoneNumbers; no country code, a null list or
        // an empty list ends with onError(-1) before any request is built.
        ArrayList<ContactModel> contacts = contactBusiness.getPhoneNumbers();
        if (!accountBusiness.hasCountryCode() || contacts == null || contacts.isEmpty()) {
            callback.onError(-1);
            return;
        }
        final JSONArray jsonArray = toContactJsonArray(contacts, true);
        if (jsonArray == null) {
            callback.onError(-1);
            return;
        }
        // The request is a POST to SET_CONTACT; its fields are produced later in getParams, not
        // here.
        String url = DomainManager.getInstance(app).getFileApiUrl(ServiceCommand.SET_CONTACT);
        AppLogger.warn(TAG, "setInfoAllPhoneNumber url: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The raw body is first passed through ServiceUrls.parseResponseData with the
                // current user's token, and the JSON is read from that result; a reply without
                // "code" keeps -1 and is reported as onError(-1).
                String result = ServiceUrls.parseResponseData(s, accountBusiness.getCurrentUser().getToken());
                AppLogger.info(TAG, "onResponse: decrypt: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = -1;
                    if (jsonObject.has("code")) {
                        code = jsonObject.getInt("code");
                    }
                    if (code == 200) {
                        // On 200 the reply's contacts go to onSuccess, possibly null when the
                        // reply lacks "contacts". Because the catch takes any Exception, an
                        // exception thrown from inside callback.onSuccess also leads to
                        // onError(-1).
                        ArrayList<ContactModel> contactsFollow = parseContactList(jsonObject);
                        callback.onSuccess(contactsFollow);
                    } else {
                        callback.onError(code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLogger.info(TAG, "Error:", volleyError);
                callback.onError(-1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the timestamp is the
                // time of sending, not of the syncAllContacts call.
                long timestamp = TimeHelper.getCurrentTime();        //gen param server
                String data = jsonArray.toString();

                ReengAccount account = accountBusiness.getCurrentUser();
                String msisdn = account.getPhoneNumber();
                String token = account.getToken();//gen security
                // The signed string joins msisdn, contacts JSON, token and timestamp with no
                // separators; msisdn "M", data "[]", token "T" and timestamp 1000 give "M[]T1000".
                // The same data string goes into the "contacts" field, so the two must change
                // together.
                String signature = ServiceUrls.sendTokenAndMd5(app, msisdn + data + token + timestamp, account.getToken());

                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getPhoneNumber());
                params.put("contacts", data);
                params.put("timestamp", String.valueOf(timestamp));
                params.put("security", signature);
                return params;
            }
        };
        VolleyRequestManager.getInstance(app).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * Get detail follow social
     *
     * @param phoneNumber
     * @param callback
     */
    public void getSocialDetail(String phoneNumber, final FollowCallback callback) {
        // Without a country code the call ends at once with onError(-1) and nothing is queued.
        if (!accountBusiness.hasCountryCode()) {
            callback.onError(-1);
            return;
        }

        //gen param server
        long timestamp = TimeHelper.getCurrentTime();
        String msisdn = accountBusiness.getUserNumber();
        String otherMsisdn = phoneNumber;
        String nationalCode = accountBusiness.getRegion();
        // The signed data joins the raw numbers, the region and the timestamp in this order; the
        // region is signed but not placed in the URL.
        String data = msisdn + otherMsisdn + nationalCode + timestamp;
        String token = accountBusiness.getCurrentUser().getToken();
        String signature = ServiceUrls.encodeUrl(ServiceUrls.sendTokenAndMd5(app, data, token));
        String base = DomainManager.getInstance(app).getMediaApiUrl(ServiceCommand.SOCIAL_GET_DETAIL);
        // The numbers are URL-encoded only after signing, so the signature covers the raw values
        // while the query carries the encoded ones.
        msisdn = ServiceUrls.encodeUrl(accountBusiness.getUserNumber());
        otherMsisdn = ServiceUrls.encodeUrl(phoneNumber);
        // The four values fill the placeholders of the SOCIAL_GET_DETAIL template in this order,
        // so the template and this argument list must agree.
        String url = String.format(base, msisdn, otherMsisdn, timestamp, signature);


        AppLogger.warn(TAG, "url: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // This reply is read as plain JSON, without the parseResponseData step used by the
                // contact calls.
                AppLogger.warn(TAG, "getSocialDetail onResponse : " + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.optInt("code", -1);
                    if (code == 200) {
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        // On 200 the relation is the "friendStatus" of "data", or -2 when that
                        // field is missing; a missing "data" object is treated as an error and
                        // reported as onError(-1).
                        int relation = -2;
                        if (dataObject != null) {
                            relation = dataObject.optInt("friendStatus", -2);
                            callback.onSuccess(relation);
                        } else {
                            callback.onError(-1);
                        }
                    } else {
                        callback.onError(code);
                    }
                } catch (JSONException e) {
                    AppLogger.info(TAG, "JSONException:", e);
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                callback.onError(-1);
            }
        });
        VolleyRequestManager.getInstance(app).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * Get info contact from phoneNumberSelf
     *
     * @param phoneNumberSelf
     * @param callback
     */
    public void getContactInfoFromNumber(String phoneNumberSelf, final ContactInfoCallback2 callback) {
        // The account is read before the checks; an empty number or a missing country code ends
        // with onError(-1).
        ReengAccount account = accountBusiness.getCurrentUser();
        if (TextUtils.isEmpty(phoneNumberSelf) || !accountBusiness.hasCountryCode()) {
            callback.onError(-1);
            return;
        }

        //gen param server
        long timestamp = TimeHelper.getCurrentTime();
        String phoneNumber = account.getPhoneNumber();
        String token = account.getToken();
        // ServiceUrls.sendSignedRequest builds the signature from the user's number, token,
        // timestamp and the number being looked up. The GET_PROFILE_URL placeholders take the
        // user's number, signature, timestamp and looked-up number in that order, all URL-encoded
        // except the timestamp.
        String signature = ServiceUrls.sendSignedRequest(app, phoneNumber, token, timestamp, phoneNumberSelf);
        String base = DomainManager.getInstance(app).getFileApiUrl(ServiceCommand.GET_PROFILE_URL);
        String url = String.format(base, ServiceUrls.encodeUrl(phoneNumber),
                ServiceUrls.encodeUrl(signature), String.valueOf(timestamp), ServiceUrls.encodeUrl(phoneNumberSelf));

        AppLogger.warn(TAG, "getInfoContactFromNumber url:" + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                AppLogger.info(TAG, "onResponse: " + s);
                try {
                    // The profile reply is parsed as plain JSON, without parseResponseData.
                    JSONObject jsonObject = new JSONObject(s);
                    int code = -1;
                    if (jsonObject.has("code")) {
                        code = jsonObject.getInt("code");
                    }
                    if (code == 200) {
                        // Only the first entry of "contacts" is used, parsed with timestamp 0; a
                        // 200 reply with no or an empty "contacts" array ends in onError(-1)
                        // rather than onSuccess.
                        ContactModel contact = null;
                        if (jsonObject.has("contacts")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("contacts");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                JSONObject entry = jsonArray.getJSONObject(0);
                                contact = new ContactModel();
                                contact.parseFromJson(entry, 0L);
                            }
                        }
                        if (contact != null) {
                            callback.onSuccess(contact);
                        } else {
                            callback.onError(-1);
                        }
                    } else {
                        callback.onError(code);
                    }
                } catch (JSONException e) {
                    AppLogger.info(TAG, "JSONException:", e);
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLogger.info(TAG, "Error:", volleyError);
                callback.onError(-1);
            }
        });
        VolleyRequestManager.getInstance(app).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * apply action @parm action for friend
     *
     * @param friendNumber: friend
     * @param friendName:   friendName
     * @param source:       source
     * @param action:       action = 0 send request
     *                      = 1 cancel request
     *                      = 2 accept request
     *                      = 3 cancel friend
     * @param callback
     */
    public void requestSocialFriend(final String friendNumber,
                                    final String friendName,
                                    final int source,
                                    final int action,
                                    final FollowCallback callback) {
        // The shared accountBusiness field is refreshed from the app here, and getParams reads
        // that field later, when Volley builds the body.
        accountBusiness = app.getAccountManager();
        if (!accountBusiness.hasCountryCode()) {
            callback.onError(-1);
            return;
        }
        // An action outside 0 to 3 gives an empty URL and ends with onError(-1).
        final String url = getSocialRequestUrl(action);
        if (TextUtils.isEmpty(url)) {
            callback.onError(-1);
            return;
        }

        AppLogger.warn(TAG, "url: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.warn(TAG, "requestSocialFriend : " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code", -1);
                    if (code == 200) {
                        // On 200 a missing "data" or "friendStatus" still counts as success, with
                        // relation -2; getSocialDetail instead reports a missing "data" as an
                        // error.
                        int friendStatus = -2;
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        if (dataObject != null) {
                            friendStatus = dataObject.optInt("friendStatus", -2);
                        }
                        callback.onSuccess(friendStatus);
                    } else {
                        callback.onError(code);
                    }
                } catch (JSONException e) {
                    AppLogger.info(TAG, "JSONException:", e);
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                callback.onError(-1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //gen param server
                long timestamp = TimeHelper.getCurrentTime();
                StringBuilder sb = new StringBuilder();
                sb.append(accountBusiness.getUserNumber());     //msisdn
                sb.append(friendNumber);      //otherMsisdn
                //requestorName requestedName source
                if (action == 0) {
                    sb.append(accountBusiness.getNickname());   //requestorName
                    sb.append(friendName);                      //requestedName
                    sb.append(source);                          //source
                }
                sb.append(accountBusiness.getRegion());         //nationCode
                sb.append(timestamp);
                String data = sb.toString();
                String token = accountBusiness.getCurrentUser().getToken();
                String signature = ServiceUrls.sendTokenAndMd5(app, data, token);

                Map<String, String> params = new HashMap<>();
                params.put("msisdn", accountBusiness.getUserNumber());
                params.put("otherMsisdn", friendNumber);
                if (action == 0) {
                    params.put("requestorName", accountBusiness.getNickname());
                    params.put("requestedName", friendName);
                    params.put("source", String.valueOf(source));
                }
                params.put("timestamp", String.valueOf(timestamp));
                params.put("security", signature);
                return params;
            }
        };
        VolleyRequestManager.getInstance(app).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * remove list number in blockListv2 from server
     *
     * @param listNumberBlock: list contact unblock
     */
    public void removeBlockList(final ArrayList<String> listNumberBlock, final BlockListListener callback) {
        // The JSON array only decides whether to go on; the request signs and sends
        // listNumberBlock.toString() instead. With no country code, or a null or empty list, the
        // method returns without calling the callback.
        final JSONArray jsonArray = toPhoneJsonArray(listNumberBlock);
        if (!accountBusiness.hasCountryCode() || listNumberBlock == null || jsonArray == null) return;
        String url = DomainManager.getInstance(app).getFileApiUrl(ServiceCommand.REMOVE_BLOCK_CONTACTS);
        AppLogger.warn(TAG, "url: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "removeBlockListV2 onResponse : " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = -1;
                            if (jsonObject.has("code")) {
                                code = jsonObject.getInt("code");
                            }
                            if (code == 200) {
                                // Success carries no payload, so onSuccess receives null.
                                callback.onSuccess(null);
                            } else {
                                callback.onError(code);
                            }
                        } catch (JSONException e) {
                            AppLogger.info(TAG, "JSONException:", e);
                            callback.onError(-1);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLogger.warn(TAG, "onErrorResponse:" + volleyError);
                callback.onError(-1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //gen param server
                ReengAccount account = accountBusiness.getCurrentUser();
                long timestamp = TimeHelper.getCurrentTime();
                String msisdn = account.getPhoneNumber();
                String token = account.getToken();
                //gen security
                String security = ServiceUrls.sendTokenAndMd5(app, msisdn + listNumberBlock.toString() + token + String.valueOf(timestamp), token);

                // The "blocklist" field carries the same ArrayList.toString text that was signed,
                // for example the list a, b becomes "[a, b]", so the signing string and this field
                // must use one form.
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", msisdn);
                params.put("timestamp", String.valueOf(timestamp));
                params.put("blocklist", listNumberBlock.toString());
                params.put("security", security);
                return params;
            }
        };
        VolleyRequestManager.getInstance(app).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * send list number block to the server endpoint of serviceCommand
     */
    public void setBlockList(final ArrayList<String> listNumberBlock, final BlockListListener callback,
                             final ServiceCommand serviceCommand) {
        // Without a country code this returns without calling the callback. The caller's
        // serviceCommand picks the endpoint, so the same body goes to whichever block-list command
        // is passed. listNumberBlock must not be null, because toString is called on it straight
        // away.
        if (!accountBusiness.hasCountryCode()) {
            return;
        }
        String url = DomainManager.getInstance(app).getFileApiUrl(serviceCommand);

        AppLogger.warn(TAG, "url: " + url);
        AppLogger.warn(TAG, "listNumberBlock: " + listNumberBlock.toString());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLogger.warn(TAG, "setBlockListV2 onResponse : " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = -1;
                            if (jsonObject.has("code")) {
                                code = jsonObject.getInt("code");
                            }
                            if (code == 200) {
                                // As in removeBlockList, success passes null to onSuccess.
                                callback.onSuccess(null);
                            } else {
                                callback.onError(code);
                            }
                        } catch (JSONException e) {
                            AppLogger.info(TAG, "JSONException:", e);
                            callback.onError(-1);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLogger.info(TAG, "Error:", volleyError);
                callback.onError(-1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                //gen param server
                ReengAccount account = accountBusiness.getCurrentUser();
                long timestamp = TimeHelper.getCurrentTime();
                String msisdn = account.getPhoneNumber();
                String token = account.getToken();
                //gen security
                String signature = ServiceUrls.sendTokenAndMd5(app, msisdn + listNumberBlock.toString() + token + String.valueOf(timestamp), token);

                Map<String, String> params = new HashMap<>();
                params.put("msisdn", msisdn);
                // The fields and the signing order match removeBlockList: msisdn + list text +
                // token + timestamp, with that list text sent as "blocklist".
                params.put("blocklist", listNumberBlock.toString());
                params.put("timestamp", String.valueOf(timestamp));
                params.put("security", signature);
                return params;
            }
        };
        VolleyRequestManager.getInstance(app).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * Here failing checks call onError(-1), unlike removeContact, which returns silently. An empty
     * list passes the checks and is sent as an empty JSON array.
     */
    public void addContact(final ArrayList<ContactModel> contacts, final ContactUpdateCallback callback) {
        final JSONArray jsonArray = toContactJsonArray(contacts, true);
        if (!accountBusiness.hasCountryCode() || contacts == null || jsonArray == null) {
            callback.onError(-1);
            return;
        }
        // The analytics event is sent before the request is queued, so it is recorded even when
        // the request later fails.
        Resources res = app.getResources();
        app.sendEvent(res.getString(R.string.ga_category_contacts),
                res.getString(R.string.ga_action_interaction),
                res.getString(R.string.ga_label_add_contact));

        String url = DomainManager.getInstance(app).getFileApiUrl(ServiceCommand.ADD_CONTACT);
        AppLogger.warn(TAG, "url: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                String result = ServiceUrls.parseResponseData(s, accountBusiness.getCurrentUser().getToken());
                AppLogger.info(TAG, "onResponse: decrypt: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = -1;
                    if (jsonObject.has("code")) {
                        code = jsonObject.getInt("code");
                    }
                    if (code == 200) {
                        // onSuccess runs first. After that, when the reply lists at least one
                        // contact, only the first one's number is checked for an existing
                        // one-to-one thread, and if none exists
                        // contactBusiness.sendStatusNotification is called with the
                        // msg_fake_new_user text.
                        ArrayList<ContactModel> contactsFollow = parseContactList(jsonObject);
                        callback.onSuccess(contactsFollow);

                        if (contactsFollow != null && !contactsFollow.isEmpty()) {
                            //send message nhắc nhở friend sms
                            String phoneNumber = contactsFollow.get(0).getPhoneNumber();
                            if (app.getMessageManager().findExistingSoloThread(phoneNumber) == null) {
                                String content = app.getResources().getString(R.string.msg_fake_new_user);
                                contactBusiness.sendStatusNotification(phoneNumber, content, true);
                            }
                        }
                    } else {
                        callback.onError(code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLogger.error(TAG, "Error:", volleyError);
                callback.onError(-1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //gen param server
                long timestamp = TimeHelper.getCurrentTime();
                String data = jsonArray.toString();

                ReengAccount account = accountBusiness.getCurrentUser();
                String msisdn = account.getPhoneNumber();
                String token = account.getToken();
                // The fields and signature follow syncAllContacts: msisdn, contacts, timestamp,
                // and security signed over msisdn + data + token + timestamp.
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getPhoneNumber());
                params.put("contacts", data);
                params.put("timestamp", String.valueOf(timestamp));
                //gen security
                String signature = ServiceUrls.sendTokenAndMd5(app, msisdn + data + token + String.valueOf(timestamp), account.getToken());
                params.put("security", signature);
                return params;
            }
        };
        VolleyRequestManager.getInstance(app).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * A null or empty number list, or no country code, ends with onError(-1). Otherwise the
     * numbers travel as URL-encoded JSON in a GET query.
     */
    public void getContactsByPhoneNumbers(final ArrayList<String> phoneNumbers, final ContactInfoCallback callback) {
        ReengAccount account = accountBusiness.getCurrentUser();
        final JSONArray jsonArray = toPhoneJsonArray(phoneNumbers);
        if (jsonArray == null || !accountBusiness.hasCountryCode()) {
            callback.onError(-1);
            return;
        }

        //gen param server
        long timestamp = TimeHelper.getCurrentTime();
        String msisdn = ServiceUrls.encodeUrl(account.getPhoneNumber());
        String data = ServiceUrls.encodeUrl(jsonArray.toString());
        String msisdn1 = account.getPhoneNumber();
        String token = account.getToken();//gen security
        // The signature covers the raw JSON text, while the URL gets an encoded copy; both
        // toString calls read the same JSONArray, so the signed and the sent text match.
        String signature = ServiceUrls.sendTokenAndMd5(app, msisdn1 + jsonArray.toString() + token + String.valueOf(timestamp),
                account.getToken());
        signature = ServiceUrls.encodeUrl(signature);
        String base = DomainManager.getInstance(app).getFileApiUrl(ServiceCommand.GET_CONTACT);
        // The GET_CONTACT template takes msisdn, data, timestamp and signature in this order.
        String url = String.format(base, msisdn, data, String.valueOf(timestamp), signature);

        AppLogger.warn(TAG, "url:" + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Like syncAllContacts and addContact, this reply goes through parseResponseData
                // with the user's token before JSON parsing.
                String result = ServiceUrls.parseResponseData(s, accountBusiness.getCurrentUser().getToken());
                AppLogger.info(TAG, "onResponse: decrypt: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = -1;
                    if (jsonObject.has("code")) {
                        code = jsonObject.getInt("code");
                    }
                    if (code == 200) {
                        ArrayList<ContactModel> contactsFollow = parseContactList(jsonObject);
                        callback.onSuccess(contactsFollow);

                    } else {
                        callback.onError(code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLogger.error(TAG, "Error:", volleyError);
                callback.onError(-1);
            }
        });
        VolleyRequestManager.getInstance(app).addToRequestQueue(stringRequest, TAG, false);
    }


    /**
     * remove contact
     */
    public void removeContact(final ArrayList<String> phoneNumbers, final ContactUpdateCallback callback) {
        // With no country code, or a null or empty list, the method returns without calling the
        // callback. The analytics event is sent before the request is queued.
        final JSONArray jsonArray = toPhoneJsonArray(phoneNumbers);
        if (!accountBusiness.hasCountryCode() || phoneNumbers == null || jsonArray == null) return;
        Resources res = app.getResources();
        app.sendEvent(res.getString(R.string.ga_category_contacts),
                res.getString(R.string.ga_action_interaction),
                res.getString(R.string.ga_label_remove_contact));


        String url = DomainManager.getInstance(app).getFileApiUrl(ServiceCommand.REMOVE_CONTACT);
        AppLogger.warn(TAG, "url: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                String result = ServiceUrls.parseResponseData(s, accountBusiness.getCurrentUser().getToken());
                AppLogger.info(TAG, "onResponse: decrypt: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = -1;
                    if (jsonObject.has("code")) {
                        code = jsonObject.getInt("code");
                    }
                    if (code == 200) {
                        callback.onSuccess(null);
                    } else {
                        callback.onError(code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLogger.error(TAG, "Error:", volleyError);
                callback.onError(-1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                long timestamp = TimeHelper.getCurrentTime();
                String data = jsonArray.toString();
                ReengAccount account = accountBusiness.getCurrentUser();
                String msisdn = account.getPhoneNumber();
                String token = account.getToken();

                //gen security
                String security = ServiceUrls.sendTokenAndMd5(app, msisdn + data + token + timestamp, account.getToken());
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getPhoneNumber());
                params.put("contacts", data);
                params.put("timestamp", String.valueOf(timestamp));
                params.put("security", security);
                return params;
            }
        };
        VolleyRequestManager.getInstance(app).addToRequestQueue(stringRequest, TAG, false);
    }

    /**
     * The request methods call only onSuccess and onError. onSuccess falls through to
     * onFollowSuccess, and onError falls through to onFailure and then to onFollowError; a screen
     * that overrides none of them hears nothing.
     */
    public interface FollowCallback {
        /*
         * The screens spell these three ways (onSuccess/onError, onFollowSuccess/onFollowError,
         * onSuccess/onFailure); this class calls onSuccess and onError, which reach whichever
         * pair a screen writes.
         */
        default void onSuccess(int relation) {
            onFollowSuccess(relation);
        }

        default void onError(int code) {
            onFailure(code);
        }

        default void onFailure(int code) {
            onFollowError(code);
        }

        default void onFollowSuccess(int relation) {
        }

        default void onFollowError(int code) {
        }
    }

    public interface OfficialAccountListener {
        void onError(int code);

        void onSuccess(OfficalAccountOnMedia admin);
    }

    public interface ContactInfoListener {
        void onComplete();
    }

    /**
     * Used by getContactInfoFromNumber: onError must be implemented, while the success handlers
     * default to doing nothing.
     */
    public interface ContactInfoCallback2 {
        void onError(int code);

        /** The profile's screens spell it onContactInfo: both names reach the same handler. */
        default void onSuccess(ContactModel response) {
            onContactInfo(response);
        }

        default void onContactInfo(ContactModel response) {
        }
    }

    /**
     * Both block-list calls pass null to onSuccess, so the response argument carries no data here.
     */
    public interface BlockListListener {
        void onError(int code);

        void onSuccess(String response);
    }

    /**
     * addContact passes the parsed list, possibly null, to onSuccess; removeContact always passes
     * null.
     */
    public interface ContactUpdateCallback {
        void onError(int code);

        void onSuccess(ArrayList<ContactModel> contacts);
    }

    /**
     * Receives the result of syncAllContacts, where the list can be null when the reply had no
     * "contacts".
     */
    public interface ContactSetCallback {
        void onError(int code);

        void onSuccess(ArrayList<ContactModel> contacts);
    }

    /**
     * Used by getContactsByPhoneNumbers; onSuccess falls through to onResponse, which does nothing
     * by default.
     */
    public interface ContactInfoCallback {
        void onError(int code);

        /** The thread list spells it onResponse: both names reach the same handler. */
        default void onSuccess(ArrayList<ContactModel> response) {
            onResponse(response);
        }

        default void onResponse(ArrayList<ContactModel> response) {
        }
    }

    /**
     * Alias of getContactInfoFromNumber, with the same checks and callback.
     */
    public void getInfoContactFromNumber(String phoneNumber, ContactInfoCallback2 callback) {
        getContactInfoFromNumber(phoneNumber, callback);
    }

    /**
     * Alias of getSocialDetail.
     */
    public void getDetailFollow(String phoneNumber, FollowCallback callback) {
        getSocialDetail(phoneNumber, callback);
    }

    /**
     * sendRequest, handleFollow and changeFollowStatus all forward unchanged to
     * requestSocialFriend, so action still selects the endpoint.
     */
    public void sendRequest(String friendNumber, String friendName, int source, int action,
                            FollowCallback callback) {
        requestSocialFriend(friendNumber, friendName, source, action, callback);
    }

    /**
     * Same forwarding as sendRequest.
     */
    public void handleFollow(String friendNumber, String friendName, int source, int action,
                             FollowCallback callback) {
        requestSocialFriend(friendNumber, friendName, source, action, callback);
    }

    /**
     * Same forwarding as sendRequest.
     */
    public void changeFollowStatus(String friendNumber, String friendName, int source, int action,
                                   FollowCallback callback) {
        requestSocialFriend(friendNumber, friendName, source, action, callback);
    }

    /**
     * requestContactInfo and getContactInfo both forward to getContactsByPhoneNumbers.
     */
    public void requestContactInfo(ArrayList<String> phoneNumbers, ContactInfoCallback callback) {
        getContactsByPhoneNumbers(phoneNumbers, callback);
    }

    /**
     * Same forwarding as requestContactInfo.
     */
    public void getContactInfo(ArrayList<String> phoneNumbers, ContactInfoCallback callback) {
        getContactsByPhoneNumbers(phoneNumbers, callback);
    }

    /**
     * syncContacts and setAllContacts both forward to syncAllContacts.
     */
    public void syncContacts(ContactSetCallback callback) {
        syncAllContacts(callback);
    }

    /**
     * Same forwarding as syncContacts.
     */
    public void setAllContacts(ContactSetCallback callback) {
        syncAllContacts(callback);
    }

    /**
     * Forwards to removeContact, so invalid input returns without a callback.
     */
    public void removeContacts(ArrayList<String> phoneNumbers, ContactUpdateCallback callback) {
        removeContact(phoneNumbers, callback);
    }

    /**
     * onResponse gets whatever syncAllContacts passed to onSuccess, null included.
     */
    public interface ContactListListener {
        void onError(int code);

        void onResponse(ArrayList<ContactModel> contacts);
    }

    /** Sends the address book (syncAllContacts) and hands the contacts of the reply to listener. */
    public void getContactsFromServer(final ContactListListener listener) {
        // Error codes pass through unchanged, so local failures still arrive as -1.
        syncAllContacts(new ContactSetCallback() {
            @Override
            public void onError(int code) {
                listener.onError(code);
            }

            @Override
            public void onSuccess(ArrayList<ContactModel> contacts) {
                listener.onResponse(contacts);
            }
        });
    }
}
