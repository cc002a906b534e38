/*
 * Manages the device's GCM registration token. It fetches the token from Instance ID and sends it
 * to the XMPP server in a "reeng:iq:gcm" IQ. The token, app version, sent flag and send time are
 * kept in a private SharedPreferences file. register is the entry point: it reuses a stored token
 * while it is valid and resends it only if it was never sent; otherwise it fetches a new token on
 * a background thread. registrationId and sentToServer are shared between the calling thread and
 * the worker threads started here.
 */
package com.jalrolix.mocha.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.c.InfoIq;
import org.jivesoftware.smack.packet.IQ;

public class GcmRegistrar {
    private static final String TAG = GcmRegistrar.class.getSimpleName();
    public ApplicationController app;
    
    /**
     * This constructor leaves app null, and every other method dereferences app, so instances need
     * the public constructor.
     */
    private GcmRegistrar() {
		
	}
    
    public GcmRegistrar(ApplicationController app) {
        this.app = app;
    }

    com.google.android.gms.gcm.GoogleCloudMessaging gcm;
    String registrationId;
    AtomicInteger pendingRequests = new AtomicInteger();
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private boolean sentToServer = false;

    /**
     * Stores the version code with the token so getRegistrationId can discard the token after an
     * app update. commit writes synchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        AppLogger.info(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id_3", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * The timestamp is written on success and failure alike, so it marks the last send attempt.
     * isRegistrationValid measures its 14-day window from this time.
     */
    private void storeSentToServerState(Context context, boolean isSent) {
        AppLogger.info(TAG, "sendRegistrationIdToBackend --> " + isSent);
        this.sentToServer = isSent;
        final SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PROPERTY_SEND_SERVER", isSent);
        editor.putLong("PROPERTY_TIME_SEND_SERVER", System.currentTimeMillis());
        editor.commit();
    }
    
    private void sendRegistrationToServer(final String regId) {
		XmppConnectionManager conn = app.getNetworkManager();
		// When the XMPP connection is not authenticated, nothing is sent and the sent flag keeps
		// its old value, so a later register call tries again.
		if (!conn.isAuthenticated2()) return;
		new Thread(new Runnable() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				// post regId to xmpp server
				AppLogger.info(TAG, "sendRegistrationIdToBackend --> will be sent");
				InfoIq gcmIQ = new InfoIq();
				gcmIQ.setType(IQ.Type.SET);
				gcmIQ.setName("reeng:iq:gcm");
				gcmIQ.setField("clientType", "Android");
				gcmIQ.setField("regId", regId);
				try {
					IQ packetResponse = app.getNetworkManager().sendIqAndWait(gcmIQ, false);
					// Only an IQ of type RESULT counts as delivered. A null reply, any other type
					// or any exception records the token as not sent.
					if (packetResponse != null && packetResponse.getType() != null
							&& packetResponse.getType() == IQ.Type.RESULT) {// success
						storeSentToServerState(app, true);
					} else {// fail
						storeSentToServerState(app, false);
					}
				} catch (XMPPException se) {
					storeSentToServerState(app, false);
					se.printStackTrace();
				} catch (Exception e) {
					storeSentToServerState(app, false);
					e.printStackTrace();
				}		
			}
		}).start();
		 
    }
    
    private boolean isSentToServer(Context context) {
    	final SharedPreferences prefs = getPreferences(context);
    	boolean sentServer = prefs.getBoolean("PROPERTY_SEND_SERVER", false);
		return sentServer;
	}

    private long getRegistrationTime(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        long registrationTime = prefs.getLong("PROPERTY_TIME_SEND_SERVER", -1);
        return  registrationTime;
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // The empty default means no token, which callers treat as needing a fresh fetch.
        String registrationId = prefs.getString("registration_id_3", "");
        if (TextUtils.isEmpty(registrationId)) {
            AppLogger.info(TAG, "Registration not found.");
            return "";
        }
        AppLogger.info(TAG, "regid found");
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            AppLogger.info(TAG, "App version changed");
            return "";
        }
        return registrationId;
    }

    /**
     * Falls back to version 0 if the package lookup fails.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                "com.jalrolix.reeng.app", Context.MODE_PRIVATE);
    }

    /**
     * Without Play Services nothing is registered. A forced call always fetches a new token and
     * returns, so the resend branch below runs only for unforced calls with a valid stored token.
     */
    public void register(final boolean isForced) {
        if (!isPlayServicesAvailable()) {
            AppLogger.info(TAG, "No valid Google Play Services APK found.");
            return;
        } else {
        	gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(app);
        }
        if (!isRegistrationValid() || isForced) {// neu regId k dung, hoac app
													// vua update
        	fetchRegistrationToken();
        	return;
        }
        // The persisted flag is reloaded here because the field starts false in each new instance.
        sentToServer = isSentToServer(app);
        if (!sentToServer || isForced) {
            sendRegistrationToServer(registrationId);
        } else {
            AppLogger.info(TAG, "already sent to server");
        }
    }


    /**
     * Kiem tra xem regId co dung khong, hay co moi hon khong
     */
    public boolean isRegistrationValid() {
        // As a side effect, this loads the stored token into the shared field that register then
        // sends. Validity is judged from the last send time, in seconds. With no time recorded,
        // the default -1 makes the difference huge. A send 15 days ago gives about 1296000 s,
        // which is above 1209600 (14 days), so the token is refreshed.
        registrationId = getRegistrationId(app);
        //neu chua dang ky registrationId thi dang ky thoi
        if (TextUtils.isEmpty(registrationId)) {
            return false;
        }
        long registrationTime = getRegistrationTime(app);
        AppLogger.info(TAG, "registrationTime = " + registrationTime);
        long diffTime = System.currentTimeMillis() - registrationTime;
        diffTime = diffTime/1000;
        AppLogger.info(TAG, "diff time = " + diffTime + " REG_TIME_RANGE = 1209600");
        if (diffTime > 1209600L) {
            AppLogger.info(TAG, "regid not valid");
            return false;
        } else {
            AppLogger.info(TAG, "regid is valid");
            return true;
        }
    }

    public boolean isPlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);
        return resultCode == ConnectionResult.SUCCESS;
    }
    
    /**
     * Runs on its own thread, and the old token is deleted before a new one is requested. The sent
     * flag is cleared before sending, so a failed or skipped send leaves it false. The token is
     * stored after sendRegistrationToServer starts its own thread, so storing and sending overlap.
     * Any exception is only logged.
     */
    public void fetchRegistrationToken() {
    	new Thread(new Runnable() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
					InstanceID instanceID = InstanceID.getInstance(app);
					instanceID.deleteToken(SENDER_ID, "GCM");
					registrationId = instanceID.getToken(SENDER_ID, "GCM", null);
					AppLogger.info(TAG, "GCM Registration Token received");

					storeSentToServerState(app, false);
					sendRegistrationToServer(registrationId);

					storeRegistrationId(app, registrationId);
				} catch (Exception e) {
					AppLogger.error(TAG, "Exception", e);
				}
			}
		}).start();

	}

	
}
