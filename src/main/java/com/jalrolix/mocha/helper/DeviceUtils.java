/*
 * Reports this device's phone-state ID to a remote service and answers small questions about the
 * device. The public sendDeviceId reads the ID through getDeviceId2. The private overload then
 * builds the URL from getDeviceInfoHost plus the path DomainManager maps for SET_DEVICE_ID, and
 * queues a form POST on VolleyRequestManager. The response handler writes PREF_SENT_DEVICE_ID into
 * the "com.jalrolix.reeng.app" preferences, and checkToSendDeviceIdOnFirstTime reads that flag
 * before sending. The rest are independent checks of Build.VERSION.SDK_INT, hardware keys,
 * resources and NetworkHelper, with many alias methods that each return one base check.
 */
package com.jalrolix.mocha.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.log.AppLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceUtils {
	/**
	 * Every log line in this class and both device-ID requests carry this tag.
	 */
	private static final String logTag = "e";
	/** Setting (SharedPreferences "com.jalrolix.reeng.app") for the device-info host. */
	public static final String PREF_DEVICE_INFO_HOST = "pref_domain_device_info";
	/**
	 * Used when the setting is absent, and also when it holds an empty string.
	 */
	public static final String DEFAULT_DEVICE_INFO_HOST = "http://service.chatapp.example:8080";

	/** The host setDeviceInfo goes to: the PREF_DEVICE_INFO_HOST setting, else the fixed default. */
	public static String getDeviceInfoHost(Context context) {
		// getString returns the default only for a missing key; a stored empty value comes back as
		// is, and the next line catches it.
		String host = context.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE)
				.getString(PREF_DEVICE_INFO_HOST, DEFAULT_DEVICE_INFO_HOST);
		return TextUtils.isEmpty(host) ? DEFAULT_DEVICE_INFO_HOST : host;
	}

	/**
	 * Posts the device ID and distribution channel as form fields to the SET_DEVICE_ID path on the
	 * service host.
	 */
	private static void sendDeviceId(final ApplicationController context2, String deviceId2,
			String distributionChannel) {

		// Host and mapped path are joined as-is, with no separator inserted. The host is reread
		// from preferences on every call, so a changed setting takes effect on the next send.
		String url = getDeviceInfoHost(context2)
				+ DomainManager.getInstance(context2).getMappedUrl(
						AppConstants.ServiceCommand.SET_DEVICE_ID);
		AppLogger.info(logTag, "sendDeviceId = " + url);
		// Volley calls getParams when it builds the POST body and form-encodes the returned map,
		// so the fields travel as application/x-www-form-urlencoded.
		StringRequest sendDeviceRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int responseCode = -1;
							if (jsonObject.has("errorCode")) {
								// getInt throws JSONException when errorCode is not a number; that
								// skips the flag write below and goes to the catch.
								responseCode = jsonObject.getInt("errorCode");
							}
							// The flag is set whenever the body parses as JSON, whatever errorCode
							// holds. An unparseable body or a network error leaves it false.
							context2.getSharedPreferences("com.jalrolix.reeng.app", 0)
									.edit()
									.putBoolean("PREF_SENT_DEVICE_ID",
											true).commit();
						} catch (Exception e) {
							AppLogger.error(logTag, "getResponseCodeFromJSON", e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// printStackTrace writes the full trace to standard error, while AppLogger
						// gets only the message. Nothing here schedules a retry.
						error.printStackTrace();
						AppLogger.info(logTag, "sendDeviceId error " + error.toString());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Both values go out as given; deviceId2 is the empty string when getDeviceId2
				// caught an exception.
				Map<String, String> params = new HashMap<String, String>();
				params.put("imei", deviceId2);
				params.put("distributionChannel", distributionChannel);
				return params;
			}
		};

		// The request is kept out of the response cache. It is tagged with logTag, so
		// cancelPendingRequests with that same tag cancels it.
		VolleyRequestManager.getInstance(context2).addToRequestQueue(sendDeviceRequest, logTag, false);
	}

	/**
	 * Same request as sendDeviceId, with an added msisdn field.
	 */
	private static void sendDeviceIdAfterLogin(final ApplicationController context2,
			String deviceId2, String msisdn, String distributionChannel) {

		String url = getDeviceInfoHost(context2)
				+ DomainManager.getInstance(context2).getMappedUrl(
						AppConstants.ServiceCommand.SET_DEVICE_ID);
		AppLogger.info(logTag, "sendDeviceId = " + url);
		StringRequest sendDeviceRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						int responseCode = -1;
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.has("errorCode")) {
								// As in sendDeviceId, a non-numeric errorCode throws here and
								// skips both the flag write and the log lines.
								responseCode = jsonObject.getInt("errorCode");
							}
							context2.getSharedPreferences("com.jalrolix.reeng.app", 0)
									.edit()
									.putBoolean("PREF_SENT_DEVICE_ID",
											true).commit();
							// A missing errorCode leaves -1 here, so the raw response is logged.
							if (responseCode == 200) {
								AppLogger.info(logTag, "sendDeviceId success ");
							} else {
								AppLogger.info(logTag, "res = " + response);
							}
						} catch (Exception e) {
							AppLogger.error(logTag, "getResponseCodeFromJSON", e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						AppLogger.info(logTag, "sendDeviceId error " + error.toString());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("imei", deviceId2);
				// msisdn is the number handed to checkToSendDeviceIdAfterLogin.
				params.put("msisdn", msisdn);
				params.put("distributionChannel", distributionChannel);
				return params;
			}
		};

		VolleyRequestManager.getInstance(context2).addToRequestQueue(sendDeviceRequest, logTag, false);
	}

	/**
	 * Any exception, such as a missing phone-state permission, yields an empty string instead.
	 */
	public static String getDeviceId2(Context context) {
		String deviceId = "";
		try {
			// A missing telephony service makes this call throw NullPointerException, which the
			// catch also turns into the empty string. A null returned by getDeviceId itself passes
			// through unchanged.
			deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
					.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			deviceId = "";
		}
		return deviceId;
	}

	/**
	 * Sends unconditionally, without reading PREF_SENT_DEVICE_ID. The context's application must
	 * be an ApplicationController, or the cast throws ClassCastException.
	 */
	public static void sendDeviceId(Context context, String distributionChannel) {
		ApplicationController app = (ApplicationController) context
				.getApplicationContext();
		// The request is still sent when this ID is empty; nothing here checks it.
		String deviceId2 = getDeviceId2(context);
		sendDeviceId(app, deviceId2, distributionChannel);
	}

	/**
	 * Sends with an empty distribution channel, and only while PREF_SENT_DEVICE_ID is false, so
	 * once a response has parsed, later calls send nothing. The logged time covers the preference
	 * read, getDeviceId2 and queueing; the request itself finishes later on Volley's threads.
	 */
	public static void checkToSendDeviceIdOnFirstTime(ApplicationController app) {
		String apiKey = "";
		if (!TextUtils.isEmpty(apiKey)) {
			long start = System.currentTimeMillis();
			if (!app.getSharedPreferences("com.jalrolix.reeng.app",
					Context.MODE_PRIVATE).getBoolean(
					"PREF_SENT_DEVICE_ID", false)) {
				sendDeviceId(app, getDeviceId2(app), "");
			}
			long end = System.currentTimeMillis();
			long time = end - start;
			AppLogger.info(logTag, "checkToSendDeviceIdOnFirstTime take " + time + " ms");
		}
	}

	/**
	 * Same pattern as the first-time check, keyed on PREF_SENT_DEVICE_ID_AFTER_LOGIN, with number
	 * sent as msisdn and an empty distribution channel.
	 */
	public static void checkToSendDeviceIdAfterLogin(ApplicationController app,
			String number) {
		String apiKey = "";
		if (!TextUtils.isEmpty(apiKey)) {
			long start = System.currentTimeMillis();
			if (!app.getSharedPreferences("com.jalrolix.reeng.app",
					Context.MODE_PRIVATE).getBoolean(
					"PREF_SENT_DEVICE_ID_AFTER_LOGIN", false)) {
				sendDeviceIdAfterLogin(app, getDeviceId2(app), number, "");
			}
			long end = System.currentTimeMillis();
			long time = end - start;
			AppLogger.info(logTag, "checkToSendDeviceIdAfterLogin take " + time
					+ " ms");
		}
	}

	/**
	 * The value is read from resources, so the answer follows the resource qualifiers of the
	 * current configuration.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * getAdvertisingIdInfo blocks and throws IllegalStateException when called on the main thread,
	 * so call this from a worker thread. Returns null on any failure.
	 */
	public static String getAdvertisingId(Context context) {
		try {
			AdvertisingIdClient.Info info2 = AdvertisingIdClient.getAdvertisingIdInfo(context);
			return info2.getId();

		} catch (IOException ioException) {
			ioException.printStackTrace();
		} catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	// ---- platform levels ----

	public static boolean isHoneycombOrLater() {
		// HONEYCOMB is API 11, so this is true on API 11 and every later level.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * This method and the three after it return exactly isHoneycombOrLater, including isHoneycomb,
	 * which is true on later levels as well.
	 */
	public static boolean hasHoneycomb() {
		return isHoneycombOrLater();
	}

	public static boolean isHoneycomb() {
		return isHoneycombOrLater();
	}

	public static boolean isHoneycombOrHigher() {
		return isHoneycombOrLater();
	}

	public static boolean isAtLeastHoneycomb() {
		return isHoneycombOrLater();
	}

	public static boolean hasJellyBean() {
		// JELLY_BEAN is API 16.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** Above Ice Cream Sandwich (API 14-15): Jelly Bean or later. */
	public static boolean isSdkAboveIcs() {
		return hasJellyBean();
	}

	public static boolean isApiBelow(int level) {
		// The comparison is strict: on API 19, isApiBelow(21) is true and isApiBelow(19) is false.
		return Build.VERSION.SDK_INT < level;
	}

	/** AsyncTask.executeOnExecutor and its thread pool exist from Honeycomb on. */
	public static boolean useThreadPool() {
		return isHoneycombOrLater();
	}

	/**
	 * These four return useThreadPool unchanged, so they share the API 11 cut-off.
	 */
	public static boolean supportsParallelExecution() {
		return useThreadPool();
	}

	public static boolean supportsParallelTask() {
		return useThreadPool();
	}

	public static boolean canUseThreadPoolExecutor() {
		return useThreadPool();
	}

	public static boolean isThreadPoolSupported() {
		return useThreadPool();
	}

	/** The contacts editor honours "finishActivityOnSaveCompleted" from API 15. */
	public static boolean supportsFinishOnSaveCompleted() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	/**
	 * Both aliases follow the API 15 check above.
	 */
	public static boolean shouldFinishOnSave() {
		return supportsFinishOnSaveCompleted();
	}

	public static boolean isFinishOnSaveSupported() {
		return supportsFinishOnSaveCompleted();
	}

	/** WebSettings.setDisplayZoomControls exists from Honeycomb on. */
	public static boolean supportsDisplayZoomControls() {
		return isHoneycombOrLater();
	}

	/**
	 * Same answer as supportsDisplayZoomControls.
	 */
	public static boolean shouldHideZoomControls() {
		return supportsDisplayZoomControls();
	}

	/** AbsListView.smoothScrollToPositionFromTop exists from Honeycomb on. */
	public static boolean hasSmoothScrollFromTop() {
		return isHoneycombOrLater();
	}

	public static boolean supportsSmoothScrollFromTop() {
		return hasSmoothScrollFromTop();
	}

	/** From Lollipop on, notification icons are drawn flat (white on transparent). */
	public static boolean useFlatNotifyIcon() {
		// LOLLIPOP is API 21.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** Expanded (big picture) notifications exist from Jelly Bean on. */
	public static boolean isPreviewSupported() {
		return hasJellyBean();
	}

	/** A device with on-screen keys: no hardware menu key and no hardware back key. */
	public static boolean hasNavigationBar(Context context) {
		boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		// Both keys must be missing: a phone with a hardware back key but no menu key gives false.
		return !hasMenuKey && !hasBackKey;
	}

	/**
	 * Same answer as hasNavigationBar.
	 */
	public static boolean shouldDisableFullscreenIme(Context context) {
		return hasNavigationBar(context);
	}

	public static boolean isWifiConnected() {
		// Uses the application instance, not a caller's context. With no connected network
		// getConnectionType gives -1, so the result is false.
		return NetworkHelper.getConnectionType(ApplicationController.getInstance())
				== ConnectivityManager.TYPE_WIFI;
	}

}
