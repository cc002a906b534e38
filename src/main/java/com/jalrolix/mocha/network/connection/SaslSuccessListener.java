package com.jalrolix.mocha.network.connection;

import android.content.Intent;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.log.AppLogger;

import org.jivesoftware.smack.c.o;
import org.jivesoftware.smack.m;
import org.jivesoftware.smack.sasl.a_2;

/**
 * Applies the token, domains and account config sent with the SASL success.
 */
public class SaslSuccessListener implements m {
    private static final String TAG = "f";
    private ApplicationController app;

    public SaslSuccessListener(ApplicationController application) {
        app = application;
    }

    @Override
    public void processPacket(o packet) {
        a_2 success = (a_2) packet;
        AppLogger.info(TAG, "received " + success.a());
        // An empty token leaves the stored account untouched, but the domain and config updates
        // below still run.
        String newToken = success.d();
        XmppConnectionManager xmppManager = app.getNetworkManager();
        if (!TextUtils.isEmpty(newToken)) {
            // The current account must be non-null here.
            ReengAccount mAccount = app.getAccountManager().getCurrentAccount();
            mAccount.setToken(newToken);
            mAccount.setActive(true);
            app.getAccountManager().updateAccount(mAccount);
            // The token is saved to the account before the connection manager gets it.
            xmppManager.updateToken(newToken);
        } else {
            AppLogger.info(TAG, "received empty token");
        }
        boolean isDomainMsgChange = DomainManager.getInstance(app).updateDomainMocha(success.e(), success.f(), success.g(),success.h());
        // Keeng domains and account config are applied on every success, whether or not the
        // message domain changed.
        DomainManager.getInstance(app).changeKeengDomains(success.i(), success.j(),success.t());
        app.getAccountManager().updateAccountConfig(success.u(),success.v(),success.w(),success.x());
        AppLogger.warn(TAG, "processPacket--isDomainMsgChange: " + isDomainMsgChange);
        // reconnect when the message domain changed
        if (isDomainMsgChange) {
            // The config is updated before connecting, so the reconnect uses the new domain.
            xmppManager.changeConnectionConfig();
            if (IMService.isReady()) {
                IMService.getInstance().connectByToken();
            } else {
                app.startService(new Intent(app, IMService.class));
            }
        }
    }
}
