/*
 * Background worker that runs a forced GcmRegistrar.register, which always fetches a new token,
 * and then releases the wake lock if the starting intent holds one.
 */
package com.jalrolix.mocha.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();
    public ApplicationController app;
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	AppLogger.warn(TAG, "onHandleIntent");
    	app = (ApplicationController) getApplication();
    	GcmRegistrar registrar = new GcmRegistrar(app);
    	registrar.register(true);
		// The HAS_WAKELOCK extra says whether a WakefulBroadcastReceiver started this intent while
		// holding a wake lock.
		if (intent.getBooleanExtra("HAS_WAKELOCK", false)) {
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
    }
}
