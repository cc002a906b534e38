/*
 * Handles the token success packet received after SASL authentication. A non-empty token is stored
 * on the current account, which is marked verified, persisted and given to the XMPP connection
 * manager. The domains, the extra service domains and the account config from the packet are
 * applied whether or not a token came. When updateDomainMocha reports a change, the connection
 * config is rebuilt, and the IM service either reconnects by token or is started.
 */
package com.jalrolix.mocha.network.connection;

import android.content.Intent;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.log.AppLogger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.TokenSuccess;

public class SaslSuccessListener implements PacketListener {
    private static final String TAG = "f";
    private ApplicationController app;

    public SaslSuccessListener(ApplicationController application) {
        app = application;
    }

    @Override
    public void processPacket(Packet packet) {
        TokenSuccess success = (TokenSuccess) packet;
        AppLogger.info(TAG, "received " + success.getData());
        String newToken = success.getToken();
        XmppConnectionManager xmppManager = app.getNetworkManager();
        if (!TextUtils.isEmpty(newToken)) {
            ReengAccount mAccount = app.getAccountManager().getCurrentAccount();
            // The token set here reaches storage only through the updateAccount call that follows.
            mAccount.setToken(newToken);
            mAccount.setVerified(true);
            app.getAccountManager().updateAccount(mAccount);
            xmppManager.setToken(newToken);
        } else {
            AppLogger.info(TAG, "received empty token");
        }
        boolean isDomainMsgChange = DomainManager.getInstance(app).updateDomainMocha(success.getFileDomain(), success.getMessageDomain(), success.getMediaDomain(),success.getPublicKey());
        DomainManager.getInstance(app).changeKeengDomains(success.getServiceDomain(), success.getMedia2Domain(),success.getImageDomain());
        app.getAccountManager().updateAccountConfig(success.getVipInfo(),success.getCbnv(),success.getEnableCall(),success.getEnableSsl());
        AppLogger.warn(TAG, "processPacket--isDomainMsgChange: " + isDomainMsgChange);
        // reconnect when the message domain changed
        if (isDomainMsgChange) {
            xmppManager.changeConnectionConfig();
            // A running service reconnects by token directly; otherwise the service is started
            // with a plain intent.
            if (IMService.isReady()) {
                IMService.getInstance().connectByToken();
            } else {
                app.startService(new Intent(app, IMService.class));
            }
        }
    }
}
