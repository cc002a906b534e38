/*
 * Answers network questions through one private lookup, getActiveNetwork. It returns null for a
 * null context or a missing ConnectivityManager, and the active NetworkInfo otherwise.
 * isConnected, getConnectionType and getNetworkTypeName all treat a network that exists but is not
 * yet connected the same as no network. The singleton instance holds no state of its own;
 * connectivityListener is a static slot shared by every caller.
 */
package com.jalrolix.mocha.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalrolix.mocha.app.ApplicationController;

/**
 * Network state, asked of Android's ConnectivityManager. getConnectionType gives the active
 * network's ConnectivityManager type (0 = TYPE_MOBILE, 1 = TYPE_WIFI), -1 with no network.
 */
public class NetworkHelper {
	private static NetworkHelper instance;
	/** The XMPP connection's listener while a session is up (set by XmppConnectionManager). */
	private static Object connectivityListener;

	/**
	 * Creation is synchronized; the instance has no fields of its own.
	 */
	public static synchronized NetworkHelper getInstance() {
		if (instance == null) {
			instance = new NetworkHelper();
		}
		return instance;
	}

	/**
	 * Stored as a plain Object, so readers must cast it; passing null clears the slot.
	 */
	public static void setConnectivityListener(Object listener) {
		connectivityListener = listener;
	}

	public static Object getConnectivityListener() {
		return connectivityListener;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		if (context == null) {
			return null;
		}
		// The application context is used, so the lookup does not depend on the caller's activity.
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return null;
		}
		return manager.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * These four aliases return isConnected unchanged.
	 */
	public static boolean isConnectInternet(Context context) {
		return isConnected(context);
	}

	public static boolean isNetworkAvailable(Context context) {
		return isConnected(context);
	}

	public static boolean isConnectivityAvailable(Context context) {
		return isConnected(context);
	}

	public static boolean isNetworkConnected(Context context) {
		return isConnected(context);
	}

	public static int getConnectionType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Example: Wi-Fi that is still connecting yields -1, not 1.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/** The active network's type name ("MOBILE", "WIFI", ...), "NONE" without one. */
	public static String getNetworkTypeName() {
		// Uses the application instance, so no context argument is needed.
		NetworkInfo info = getActiveNetwork(ApplicationController.getInstance());
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		return info.getTypeName();
	}
}
