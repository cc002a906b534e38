/*
 * Splash screen that routes to LoginActivity or, through goToNextScreen, to HomeActivity. The
 * route depends on whether the account is valid, whether app data is ready and the network state.
 * The jump is immediate in some cases and delayed by splashDelayMs in others.
 */
package com.jalrolix.mocha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;

public class MainActivity extends BaseSlidingFragmentActivity {
    private final static String TAG = "MainActivity";
    /**
     * Delay in milliseconds before leaving the splash when data is not ready yet, or before
     * opening login on the register path.
     */
    private final int splashDelayMs = 2000;
    private ApplicationController application;
    private AccountManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.warn(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        application = (ApplicationController) getApplication();
        session = application.getAccountManager();
        trackScreenName(TAG);

        // Valid account with data ready: leave at once. Valid account without data: wait 2000 ms
        // first.
        if (session.isValidAccount()) {
            if (application.isDataReady()) {// da login
                AppLogger.warn(TAG, "isValidAccount & isDataReady");
                goToNextScreen();
            } else {
                AppLogger.warn(TAG, "data not Ready");
                // The Handler is created on the main thread, so the delayed goToNextScreen also
                // runs there. It re-checks the account when it fires.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        goToNextScreen();
                    }
                }, splashDelayMs);
            }
        } else {// chua dang nhap
            // Only a connected device with connection type 0 opens login at once. Any other state,
            // including no network, waits splashDelayMs first.
            if (NetworkHelper.isConnected(getApplicationContext()) &&
                    (NetworkHelper.getConnectionType(getApplicationContext()) == 0)) {
                goToLogin();
                AppLogger.info(TAG, "Load splash screen for detect phone number");
            } else {
                AppLogger.info(TAG, "Load splash screen for register");
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        goToLogin();
                    }
                }, splashDelayMs);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        AppLogger.warn(TAG, "onDestroy");
        super.onDestroy();
    }

    private void goToNextScreen() {
        AccountManager accountManager = application.getAccountManager();
        // The splash always finishes here. It opens LoginActivity for an invalid account or a
        // user with no name, and HomeActivity otherwise.
        if (!accountManager.isValidAccount()
                || accountManager.getCurrentUser().getName() == null) {
            goToLogin();
        } else {
            startActivityAnimated(new Intent(MainActivity.this, HomeActivity.class), false);
        }
        // The dialog is dismissed before finish so it does not outlive the splash.
        dismissProgressDialog();
        finish();
    }

    /**
     * finish removes the splash so Back from login does not return to it.
     */
    private void goToLogin() {
        AppLogger.info(TAG, "gotoLogin");
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivityAnimated(intent, false);
        finish();
    }
}
