/*
 * Shows a non-cancelable progress dialog while it asks IMService to connect to the XMPP server.
 * The dialog closes when XmppConnectionManager reports the connection. The background step only
 * starts the connection and returns at once. The dialog stays up until onXmppConnected, which also
 * unregisters this listener.
 */
package com.jalrolix.mocha.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;

public class IMServiceConnectTask extends AsyncTask<String, Void, Boolean> implements LoadStateListener {
	private final static String TAG = IMServiceConnectTask.class.getSimpleName();
private ProgressDialog dialog;
	private ApplicationController app;

	public IMServiceConnectTask(ApplicationController app) {
		this.app = app;
	}
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(app);
		dialog.setTitle(app.getString(R.string.app_name));
		dialog.setMessage(app.getString(R.string.msg_waiting));
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	protected Boolean connectInBackground(String... params) {
		try {
			// The listener is added before the connection starts so that a quick connect is still
			// reported. changeConnectionConfig runs before either connect path.
			XmppConnectionManager.addListener(this);
			app.getNetworkManager().changeConnectionConfig();
			// An IMService that is already ready reconnects by token directly; otherwise the
			// service is started.
			if (IMService.isReady()) {
				IMService.getInstance().connectByToken();
			} else {
				app.startService(new Intent(app, IMService.class));
			}
			// true only means the request was issued, not that the connection succeeded.
			return true;
		} catch (Exception e) {
			AppLogger.error(TAG, "Exception", e);
			return false;
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return connectInBackground(params);
	}

	@Override
	public void onXmppConnecting() {

	}

	@Override
	public void onXmppConnected() {
		if (dialog != null) {
			dialog.dismiss();
		}
		XmppConnectionManager.removeListener(this);
	}

	@Override
	public void onXmppDisconnected() {

	}
}
