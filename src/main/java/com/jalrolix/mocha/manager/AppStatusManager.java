/*
 * Tracks app-install log items loaded from MoreAppDao and sends each one's install log through
 * InstallAppLogger. The in-memory list pendingItems mirrors the table: updateItem replaces entries
 * by row id and writes to the DAO only when asked, and addItem appends and inserts.
 * sendLogIfNeeded starts a send only for a package whose item still has status 0, and an item is
 * set to status 3 before its request goes out. As an XMPP load-state listener, it resends items
 * left at status 1 each time the connection comes up.
 */
package com.jalrolix.mocha.manager;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.dao.MoreAppDao;
import com.jalrolix.mocha.database.model.MediaTrack;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.restful.InstallAppLogger;

import java.util.ArrayList;

public class AppStatusManager implements LoadStateListener {
	private static final String TAG = "o";

	private InstallAppLogger restClient;
	private ApplicationController applicationController;
	private MoreAppDao dbHelper;
	/**
	 * Assigned only by loadPendingItems, which replaces a null DAO result with an empty list, so
	 * loops and size checks here never meet null.
	 */
	private ArrayList<MediaTrack> pendingItems;
	private PackageManager packageManager;

	public AppStatusManager(ApplicationController applicationController) {
		this.applicationController = applicationController;
		dbHelper = MoreAppDao.getInstance(applicationController);
		// The list is loaded before the listener is registered, so a connect callback walks a
		// filled list.
		loadPendingItems();
		restClient = InstallAppLogger.getInstance(this.applicationController);
		XmppConnectionManager.addListener(this);
		packageManager = this.applicationController.getPackageManager();
	}

	private void loadPendingItems() {
		pendingItems = dbHelper.getAllMoreApps();
		if (pendingItems == null)
			pendingItems = new ArrayList<>();
	}

	/**
	 * Gui lai cac item co trang thai 1, goi khi ket noi XMPP.
	 */
	private void retryPendingItems() {
		for (MediaTrack item : pendingItems) {
			// Only status 1 items are resent, always with action 5. Each is set to status 3 in
			// memory first, and the callback saves it with persist true on success and on failure
			// alike.
			if (item.getStatus() == 1) {
				InstallAppLogger.InstallAppLogListener listener = new InstallAppLogger.InstallAppLogListener() {

					@Override
					public void onSuccess(MediaTrack item, int action) {
						item.setStatus(action);
						updateItem(item, true);
					}

					@Override
					public void onFailure(MediaTrack item, int action) {
						item.setStatus(action);
						updateItem(item, true);
					}
				};
				item.setStatus(3);
				updateItem(item, false);
				restClient.sendInstallAppLog(item, listener, 5);
			}
		}
	}

	/**
	 * Tim item trong danh sach bang key (package)
	 */
	public MediaTrack findItemByKey(String packageName) {
		// Returns the first item whose package name equals the key, or null when nothing matches
		// or the list is empty.
		if (pendingItems == null || pendingItems.isEmpty())
			return null;
		for (MediaTrack item : pendingItems) {
			if (item.getPackageName().equals(packageName))
				return item;
		}
		return null;
	}

	/**
	 * Chi gui log khi actionStatus la 5 va item chua tung gui (trang thai 0)
	 */
	public void sendLogIfNeeded(String key, int actionStatus) {
		// Example: sendLogIfNeeded(pkg, 5) on an item with status 0 calls sendItem(item, 5); the
		// same call on status 1 or 3 only logs a warning; any other actionStatus returns at once.
		if (actionStatus != 5) {
			return;
		}
		MediaTrack item = findItemByKey(key);
		if (item == null)
			return;
		// da tung gui install
		if (actionStatus == 5 && item.getStatus() != 0) {
			AppLogger.warn(TAG, "da tung cai roi ko gui log nua");
			return;
		} else {
			// lan dau tien cai di
			sendItem(item, actionStatus);
		}
	}

	/* database action */
	public void persistItem(MediaTrack item) {
		dbHelper.updateMoreApp(item);
	}

	public void updateItem(MediaTrack item, boolean persist) {
		// Entries are matched by row id, not by object; the stored entry's status is copied onto
		// the incoming item before it replaces the entry.
		int rowId = item.getId();
		int index = Integer.MIN_VALUE;
		for (int i = 0; i < pendingItems.size(); i++) {
			MediaTrack ai = pendingItems.get(i);
			if (ai.getId() == rowId) {
				index = i;
				item.setStatus(ai.getStatus());
				pendingItems.set(index, item);
				if (persist) {
					persistItem(item);
				}
				pendingItems.get(i).getInfo();
				AppLogger.warn(TAG, "Size: " + pendingItems.size());
				break;
			}
		}
		// No entry with this id: the item is appended and inserted only when persist is true, and
		// with false the call changes nothing.
		if (index == Integer.MIN_VALUE) {
			if (persist) {
				addItem(item);
			}
		}
	}

	public void sendItem(MediaTrack item, int actionStatus) {
		InstallAppLogger.InstallAppLogListener listener = new InstallAppLogger.InstallAppLogListener() {

			@Override
			public void onSuccess(MediaTrack item, int action) {
				item.setStatus(action);
				updateItem(item, true);
			}

			@Override
			public void onFailure(MediaTrack item, int action) {
				item.setStatus(action);
				updateItem(item, true);
			}
		};
		// Status 3 is set in memory only (persist false) before the request; the listener then
		// writes the item with persist true whichever way the request ends.
		item.setStatus(3);
		updateItem(item, false);

		restClient.sendInstallAppLog(item, listener, actionStatus);
	}

	public void addItem(MediaTrack item) {
		pendingItems.add(item);
		dbHelper.insertMoreApp(item);
	}

	public boolean isPackageInstalled(String packageName) {
		if (TextUtils.isEmpty(packageName))
			return false;
		try {
			// getPackageInfo throws when the package is absent, so reaching the return means it is
			// installed; any exception counts as not installed.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onXmppDisconnected() {
	}

	@Override
	public void onXmppConnected() {
		retryPendingItems();
	}

	@Override
	public void onXmppConnecting() {
	}
}
