/*
 * Reacts to an Instance ID token refresh by starting RegistrationIntentService, which fetches and
 * reports a fresh registration token, and then records an analytics event through the application.
 */
package com.jalrolix.mocha.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.log.AppLogger;

public class GcmInstanceIDListener extends InstanceIDListenerService {

    private static final String TAG = GcmInstanceIDListener.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
    	AppLogger.info(TAG, "onTokenRefresh");
        super.onTokenRefresh();
        // Fetch updated Instance ID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // The token work runs in the service, off this callback, and that service always forces a
        // new token fetch.
        startService(intent);
        ApplicationController app = (ApplicationController) getApplication();
        app.sendEventByResIds(R.string.ga_category_gcm, R.string.ga_action_gcm, R.string.ga_action_gcm);
    }
    
}
