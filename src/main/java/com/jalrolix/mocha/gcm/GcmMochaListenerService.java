/*
 * Receives GCM push messages and parses the "content" extra as JSON. For messages addressed to the
 * signed-in user, it waits until the app and IMService are ready and then shows a notification
 * chosen by the message's "code". onMessageReceived filters the bundle. processMessage checks the
 * account and the receiver, then starts a MessageTask. That task reconnects on the main thread,
 * waits on a background thread and then dispatches on the main thread.
 */
package com.jalrolix.mocha.gcm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.notification.NotificationHelper;

import org.json.JSONObject;

public class GcmMochaListenerService extends GcmListenerService{
	private final static String TAG = GcmMochaListenerService.class.getSimpleName();

	@Override
	public void onMessageReceived(String senderId, Bundle bundle) {
		if (bundle == null) return;
		AppLogger.warn(TAG, "Received message from: " + senderId + " ,data: " + bundle.toString());
		String content = bundle.getString("content");
		AppLogger.debug(TAG, "content: " + content);
		// Messages without a non-empty "content" string are dropped after logging.
		if (!TextUtils.isEmpty(content)) {
			processMessage(content);
		}
	}

	private void processMessage(String content) {
		JSONObject contentJSON = null;
		try {
			contentJSON = new JSONObject(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A JSON parse failure is caught above and leaves contentJSON null, so a malformed payload
		// stops here.
		if (contentJSON == null) {
			AppLogger.error(TAG, "convert content to json error");
			return;
		}
		ApplicationController app = (ApplicationController) getApplicationContext();
		AccountManager accountManager = app.getAccountManager();
		String currentUser = accountManager.getUserNumber();
		if (!accountManager.hasCountryCode()) {//chua vao man hinh phone verify
			AppLogger.error(TAG, "account not valid");
			return;
		}
		String receiver = contentJSON.optString("receiver", null);
		String code = contentJSON.optString("code", null);
		// Only a payload that carries a code and names the current user's number as receiver is
		// processed. A missing receiver, or a user with no number, drops the message.
		if (!TextUtils.isEmpty(code) && receiver != null
				&& currentUser != null && receiver.equals(currentUser)) {
			MessageTask task;
			task = new MessageTask(app, contentJSON, code);
			// The shared thread pool lets the polling in doInBackground run without holding up
			// tasks queued on AsyncTask's serial default executor.
			if (DeviceUtils.isThreadPoolSupported()) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Carries one parsed payload through the reconnect, wait and dispatch steps. Its fields are
	 * set once in the constructor.
	 */
	private class MessageTask extends AsyncTask<Void, Void, Void> {
		JSONObject contentJSON;
		String code;
		ApplicationController app;
		public MessageTask(ApplicationController app, JSONObject contentJSON, String code) {
			this.app = app;
			this.contentJSON = contentJSON;
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread. When the connection state is anything but 1, IMService is
			// started, and for code "201" an authenticated connection is disconnected first.
			if (XmppConnectionManager.getConnectionState() != 1) {
				if ("201".equals(code)) {
					XmppConnectionManager xmppConnectionManager = app.getNetworkManager();
					if (xmppConnectionManager != null && xmppConnectionManager.isAuthenticated2()) {
						xmppConnectionManager.disconnect();
					}
				}
				IMService.start(app);
			}
			super.onPreExecute();
		};

		@Override
		protected Void doInBackground(Void... arg0) {
			// Polls every 200 ms, with no time limit, until the application data and IMService
			// both report ready. An interrupt is only logged and polling continues.
			while (!(app.isDataReady() && IMService.isReady())) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			NotificationHelper notificationHelper = NotificationHelper.getInstance(app);
				// optString without a fallback gives an empty string for an absent key, so the
				// branches below test emptiness rather than null. Codes other than 202 and 205 to
				// 208, including 201, show nothing here.
				String message = contentJSON.optString("content");
				if("202".equals(code)) { // new user
					// Keeps the part before the first '@', so "abc@host" becomes "abc". With no
					// '@', the whole value is used.
					String newMsisdn = contentJSON.optString("newuser").split("@")[0];
					app.getContactManager().sendStatusNotification(newMsisdn, message, false);
				} else if("205".equals(code)) { // music.video.image
					String mediaId = contentJSON.optString("feed_id");
					String action = contentJSON.optString("action");
					// -1 marks an absent "unread" field and leaves the stored action count
					// unchanged.
					int numberUnread = contentJSON.optInt("unread", -1);
					if (numberUnread != -1) {
						app.getLocationManager().setActionCount(numberUnread);
					}
					String sender = contentJSON.optString("msisdn");
					if (TextUtils.isEmpty(sender)) return;
					// Only the first number of a comma-separated list is used. Actions made by the
					// current user produce no notification.
					String[] msisdnArr = sender.split(",");
					String msisdn = msisdnArr[0];
					if (TextUtils.isEmpty(msisdn)) return;
					//kiem tra xem no co phai la tin cua minh khong
					String currentUser = app.getAccountManager().getUserNumber();
					if (currentUser != null && currentUser.equals(msisdn)) return;
					notificationHelper.notifyMediaAction(app, message, msisdn, mediaId, action);
				} else if("206".equals(code)) { // notify reeng tab
					if (TextUtils.isEmpty(message)) return;
					notificationHelper.notifyHomeTab(app, message);
				} else if("207".equals(code)) { // private message
					String title = contentJSON.optString("name", null);
					String mediaId = contentJSON.optString("feed_id");
					if (TextUtils.isEmpty(title)) return;
					notificationHelper.notifyMediaMessage(app, message, title, mediaId);
				} else if("208".equals(code)) {
					String msisdn = contentJSON.optString("msisdn");
					if (TextUtils.isEmpty(message) || TextUtils.isEmpty(msisdn)) return;
					String name = contentJSON.optString("name");
					// action defaults to 0 when missing, and name, avatar and appId may be empty
					// strings.
					int action = contentJSON.optInt("action", 0);
					String avatar = contentJSON.optString("avatar");
					String appId = contentJSON.optString("appId");
					notificationHelper.notifyThreadOrContactList(app, message, msisdn, name, avatar, appId, action);
				}
		}
	}
}
