/*
 * Handles login by code and the country list for the login screen. The list is built from a string
 * resource at construction, and getCountryIndex looks regions up in it. loginByCode creates the
 * local user, connects over XMPP, then registers for push and requests a stranger list, returning
 * a RequestInfo whose progress is 200 on success; otherwise its label carries a localized error
 * message and the connection is closed.
 */
package com.jalrolix.mocha.manager;

import android.content.res.Resources;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.LanguageItem;
import com.jalrolix.mocha.gcm.GcmRegistrar;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.RequestInfo;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class LoginBusiness {
    private static final String TAG = "l";
    private ApplicationController application;
    private ArrayList<LanguageItem> countryCodes;
    private Resources resources;
    private GcmRegistrar gcmManager;

    public LoginBusiness(ApplicationController application) {
        this.application = application;
        resources = application.getResources();
        loadCountryCodes();
    }

    private void loadCountryCodes() {
        resources = application.getResources();
        String[] codes = resources.getStringArray(R.array.country_codes);

        // Each code string becomes one LanguageItem in resource order, and getCountryIndex returns
        // positions in that order.
        countryCodes = new ArrayList<>();
        if (codes != null) {
            for (String code : codes) {
                countryCodes.add(new LanguageItem(code));
            }
        }
    }

    /**
     * Matches the upper-cased region against each item's code and returns the first match, so "tl"
     * finds the item whose code is "TL". An unknown region returns 0, the same as the first entry.
     */
    public int getCountryIndex(String region) {
        if (countryCodes == null) {
            loadCountryCodes();
        }
        region = region.toUpperCase();
        int index = 0;
        int size = countryCodes.size();
        for (int i = 0; i < size; i++) {
            String index_region = countryCodes.get(i).getCode();
            if (region.equals(index_region)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public RequestInfo loginByCode(ApplicationController app, String phone, String password, String regId) {
        XmppConnectionManager connectionManager = app.getNetworkManager();
        RequestInfo requestInfo = new RequestInfo();
        try {
            // connect to server
            application.getAccountManager().createUser(app, phone, regId);
            connectionManager.connectByCode(application, phone, password);

            // Progress is set to 200 as soon as the connection succeeds, so an exception from push
            // registration or the stranger-list request afterwards still leaves the result at 200
            // and the connection open.
            requestInfo.setProgress(200);
            // register to gcm server
            if (gcmManager == null)
                gcmManager = new GcmRegistrar(app);
            gcmManager.register(false);
            application.getVoiceManager().requestStrangerList();

        } catch (IllegalStateException ex) {
            requestInfo.setProgress(604);
            requestInfo.setLabel(resources.getString(R.string.e604_error_connect_server));
            AppLogger.error(TAG, "IllegalStateException  ", ex);

        } catch (XMPPException ex) {
            ex.printStackTrace();
            String errorString;
            XMPPError error = ex.getXMPPError();
            String message = ex.getMessage();
            // Codes 401 and 409 map through ErrorMessageMapper, a remote server error maps as code
            // 603, and other codes fall back to the e604 text. Without an XMPPError, the exception
            // message itself is mapped, or the e604 text is used when there is no message.
            if (error != null) {
                int errorCode = error.getCode();
                if (errorCode == 401 || errorCode == 409) {
                    int errorMessageId = ErrorMessageMapper.getErrorMessageRes(errorCode);
                    errorString = app.getString(errorMessageId);

                } else {
                    if (XMPPError.Condition.remote_server_error.toString().equals(
                            error.getCondition())) {
                        int errorMessageId = ErrorMessageMapper.getErrorMessageRes(603);
                        errorString = app.getString(errorMessageId);
                    } else {
                        errorString = resources.getString(R.string.e604_error_connect_server);
                    }
                }
            } else { // error = null
                if (message != null) {
                    errorString = ErrorMessageMapper.getErrorMessage(app, message);
                } else {
                    errorString = resources.getString(R.string.e604_error_connect_server);
                }
            }
            requestInfo.setLabel(errorString);
            AppLogger.error(TAG, "XMPPException ", ex);
        } catch (Exception ex) {
            // Other failures only print the trace; the label keeps its initial value.
            ex.printStackTrace();
        }
        // Any result short of 200 is reported, the connection is closed and listeners are told it
        // dropped, so a failed attempt leaves no half-open session.
        if (requestInfo.getProgress() != 200) {
            app.sendException("" + requestInfo.getLabel(), false);
            connectionManager.closeConnection();
            XmppConnectionManager.notifyDisconnected();
        }
        return requestInfo;
    }

    public ArrayList<LanguageItem> getCountries() {
        return countryCodes;
    }
}
