/*
 * Sends signed form POSTs for a money-transfer flow through the shared Volley queue and stores a
 * finished transfer as a chat message. requestOtp sends sender, receiver, amount and content and
 * hands the server's requestId to an OtpCallback; confirmPayment then sends that requestId with
 * the user's OTP and reports through a TransferCallback, so requestOtp must succeed first. All
 * three requests build their params in getParams, with a fresh timestamp and a security value
 * derived from the joined fields and the current user's token. Replies are decoded with that
 * token, and the two payment replies are parsed by Gson into PaymentResponse.
 */
package com.jalrolix.mocha.manager;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.message.TransferMoneyMessage;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LixiPaymentManager {
    private static final String TAG = "z";
    /**
     * Lazily created singleton: the application passed on the first getInstance call is kept, and
     * later arguments are ignored.
     */
    private static LixiPaymentManager instance;
    private ApplicationController application;
    private MessageManager messageStore;
    private AccountManager userSession;
    /**
     * Reread from the AccountManager at the start of each request method and read again inside
     * getParams when Volley builds the body, so getParams sees the value stored by the most recent
     * request method call.
     */
    private ReengAccount account;


    /**
     * Only the managers are cached here; the account itself is not read until a request method
     * runs.
     */
    private LixiPaymentManager(ApplicationController application) {
        this.application = application;
        userSession = application.getAccountManager();
        messageStore = this.application.getMessageManager();
    }

    public static LixiPaymentManager getInstance(ApplicationController application) {
        if (instance == null) instance = new LixiPaymentManager(application);
        return instance;
    }

    /**
     * Parses the text PhoneNumberHelper holds for key; returns -1 both when that text is null or
     * empty and when it is not a valid number, e.g. "42" gives 42 and "4x" gives -1, so a stored
     * -1 looks the same as a missing value.
     */
    public long getStoredLong(String key) {
        String storedText = PhoneNumberHelper.getInstance().getString(key);
        if (TextUtils.isEmpty(storedText)) return -1L;
        try {
            return Long.valueOf(storedText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1L;
        }
    }

    // Add Log Click
    public void getCode() {
        // Posts a click log to the LIXI_CLICK endpoint; the decoded reply is only logged, nothing
        // reaches the caller, and network errors are only printed.
        account = userSession.getCurrentUser();
        String sendClickUrl = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.LIXI_CLICK);
        AppLogger.warn(TAG, "sendActionClick url: " + sendClickUrl);
        StringRequest logCode = new StringRequest(Request.Method.POST, sendClickUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "onResponse: " + response);
                // The token is read from the user current when the reply arrives, not from the
                // cached account field.
                String decrypted = ServiceUrls.parseResponseData(response, userSession.getCurrentUser().getToken());
                AppLogger.info(TAG, "onResponse: decrypt: " + decrypted);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The timestamp is taken when Volley asks for the body, so it matches the security
                // value; that value's input is number + token + timestamp, e.g. "111", "abc" and
                // 1000 give "111abc1000".
                long timestamp = TimeHelper.getTime();
                String encryptedKey = ServiceUrls.sendTokenAndMd5(application,
                        account.getPhoneNumber() + account.getToken() + timestamp, account.getToken());
                HashMap<String, String> params = new HashMap<>();
                params.put("msisdn", account.getPhoneNumber());
                params.put("timestamp", String.valueOf(timestamp));
                params.put("security", encryptedKey);
                return params;
            }
        };

        VolleyRequestManager.getInstance(application).addToRequestQueue(logCode, "doLogPayment", false);
    }


    /**
     * On code 200 the server's requestId goes to onOtpSuccess and must later be passed to
     * confirmPayment with the OTP; any other code passes the server's desc to onOtpFailure, and a
     * parse or network error passes the generic e601 string.
     */
    public void requestOtp(final OtpCallback callback, final String receiverNumber, final String amount, final String message) {
        account = userSession.getCurrentUser();
        String requestOtpUrl = DomainManager.getInstance(this.application).getFileApiUrl(AppConstants.ServiceCommand.LIXI_GENOTP);

        StringRequest requestOtp = new StringRequest(Request.Method.POST, requestOtpUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decrypted = ServiceUrls.parseResponseData(response, userSession.getCurrentUser().getToken());
                AppLogger.info(TAG, "onResponse: decrypt: " + decrypted);
                try {
                    // Text that is not JSON of this shape makes Gson throw, and null or empty text
                    // makes fromJson return null so getCode throws; both land in the catch and
                    // report the generic error.
                    PaymentResponse paymentResponse = new Gson().fromJson(decrypted, PaymentResponse.class);
                    if (paymentResponse.getCode() == 200) {
                        callback.onOtpSuccess(paymentResponse.getRequestId());
                    } else {
                        callback.onOtpFailure(paymentResponse.getDesc());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onOtpFailure(application.getResources().getString(R.string.e601_error_but_undefined));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onOtpFailure(application.getString(R.string.e601_error_but_undefined));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                long timestamp = TimeHelper.getTime();
                String transContent;
                // A null or empty message is sent as "", so neither the transContent param nor the
                // security input ever holds the text "null" that string concatenation would
                // produce.
                if (TextUtils.isEmpty(message)) {
                    transContent = "";
                } else {
                    transContent = message;
                }
                // The input order is sender + receiver + amount + content + token + timestamp,
                // e.g. "111", "222", "5000", "", "abc", 1000 give "1112225000abc1000"; reordering
                // the fields changes the result.
                String encryptedKey = ServiceUrls.sendTokenAndMd5(application,
                        account.getPhoneNumber() + receiverNumber + amount + transContent + account.getToken() + timestamp, account.getToken());
                HashMap<String, String> params = new HashMap<>();

                params.put("msisdn", account.getPhoneNumber());
                params.put("receiver", receiverNumber);
                params.put("amount", amount);
                params.put("transContent", transContent);
                params.put("timestamp", String.valueOf(timestamp));
                params.put("security", encryptedKey);
                return params;
            }
        };

        VolleyRequestManager.getInstance(this.application).addToRequestQueue(requestOtp, "doGenOtpRequest", false);
    }

    /**
     * Completes the transfer named by requestId with the user's otp; on code 200 the callback gets
     * the local current time as text and the R.string.vnd label, not values from the server, and
     * the returned requestId is only logged.
     */
    public void confirmPayment(final TransferCallback callback, final String requestId, final String otp) {
        account = userSession.getCurrentUser();
        String confirmPaymentUrl = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.LIXI_TRANSFER_MONEY);
        StringRequest confirmPayment = new StringRequest(Request.Method.POST, confirmPaymentUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decrypted = ServiceUrls.parseResponseData(response, userSession.getCurrentUser().getToken());
                AppLogger.info(TAG, "onResponse: decrypt: " + decrypted);
                try {
                    PaymentResponse paymentResponse = new Gson().fromJson(decrypted, PaymentResponse.class);
                    if (paymentResponse.getCode() == 200) {
                        AppLogger.info(TAG, "requestId = " + paymentResponse.getRequestId());
                        callback.onTransferSuccess(String.valueOf(TimeHelper.getTime()), application.getResources().getString(R.string.vnd));
                    } else {
                        callback.onTransferFailed(paymentResponse.getDesc());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onTransferFailed(application.getResources().getString(R.string.e601_error_but_undefined));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onTransferFailed(application.getString(R.string.e601_error_but_undefined));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                long timestamp = TimeHelper.getTime();
                String encryptedKey = ServiceUrls.sendTokenAndMd5(application,
                        account.getPhoneNumber() + requestId + otp + account.getToken() + timestamp, account.getToken());
                HashMap<String, String> params = new HashMap<>();
                params.put("msisdn", account.getPhoneNumber());
                params.put("requestId", requestId);
                params.put("otp", otp);
                params.put("timestamp", String.valueOf(timestamp));
                params.put("security", encryptedKey);
                return params;
            }
        };

        VolleyRequestManager.getInstance(application).addToRequestQueue(confirmPayment, "doConfirmPayment", false);
    }

    /**
     * Builds a TransferMoneyMessage with read state 1, inserts it into the thread through
     * MessageManager and only then sends it over XMPP.
     */
    public void saveTransaction(ChatThread thread, String content, String amount, String code, String receiverNumber, String receiverName) {
        TransferMoneyMessage transferMessage = new TransferMoneyMessage(thread, content, amount, code, receiverNumber, receiverName);
        transferMessage.setReadState(1);
        messageStore.insertNewMessage(thread, 0, transferMessage);
        messageStore.sendXmppMessage(transferMessage, thread);
    }

    /**
     * Gson target for decoded payment replies: code 200 means success, desc carries the server's
     * failure text, and requestId is the id from the OTP step. A reply without a code field leaves
     * 0, which both callers treat as failure.
     */
    public class PaymentResponse implements Serializable {
        @SerializedName(value = "requestId")
        private String requestId;
        @SerializedName(value = "code")
        private int code;
        @SerializedName(value = "desc")
        private String desc;

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    /**
     * Result of requestOtp: onOtpSuccess receives the id to pass to confirmPayment, onOtpFailure a
     * message ready to show.
     */
    public interface OtpCallback {
        void onOtpSuccess(String requestId);

        void onOtpFailure(String mess);
    }

    /**
     * Result of confirmPayment: time is a locally generated TimeHelper value as text and unit the
     * currency label resource.
     */
    public interface TransferCallback {
        void onTransferSuccess(String time, String unit);

        void onTransferFailed(String mess);
    }


}
