/*
 * Dispatches incoming Presence packets by sub-type to the contact, call, location and account
 * managers, or to the domain and log-upload helpers. Error presences are dropped first. A normal
 * sub-type is handled only when the presence is unavailable. A domain change that the domain
 * manager reports as effective starts a new IMService connect task, and any sub-type not matched,
 * including null, falls through to the contact manager's handlePresence.
 */
package com.jalrolix.mocha.network.connection;

import android.content.Context;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.task.IMServiceConnectTask;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.c.Presence;
import org.jivesoftware.smack.PacketListener;

/**
 * Routes each Presence packet to the app manager matching its Presence.SubType value.
 */
public class IqPacketListener implements PacketListener {

    private static final String TAG = "b";

    /**
     * Used only to reach the application context and the DomainManager instance.
     */
    private Context context;

    public IqPacketListener(Context context) {
        this.context = context;
    }

    @Override
    public void processPacket(Packet packet) {
        AppLogger.warn(TAG, "processPacket: " + packet.toXML());
        // The application object must be an ApplicationController, or this cast throws
        // ClassCastException before any handling.
        ApplicationController app = (ApplicationController) context.getApplicationContext();
        Presence iq = (Presence) packet;
        // Packets matching Presence.PresenceType.error are dropped before any dispatch.
        if (iq.getPresenceType() == Presence.PresenceType.error) {
            return;
        }
        Presence.SubType type = iq.getSubType();
        if (type == Presence.SubType.normal) {
            // A normal packet reaches handlePresence only with Presence.PresenceType.unavailable; otherwise it is
            // ignored.
            if (iq.getPresenceType() == Presence.PresenceType.unavailable) {
                app.getContactManager().handlePresence(iq);
            }
        } else if (type == Presence.SubType.change_domain) {
            // The three domains are passed with an empty fourth argument, and IMServiceConnectTask
            // runs only when updateDomainMocha returns true, so an unchanged domain set leaves the
            // connection alone.
            String mochaDomain = iq.getFileDomain();
            String mytelDomain = iq.getMessageDomain();
            String storageDomain = iq.getMediaDomain();
            boolean change = DomainManager.getInstance(context).updateDomainMocha(mochaDomain, mytelDomain, storageDomain, "");
            if (change) {
                new IMServiceConnectTask(app).execute();
            }
        } else if (type == Presence.SubType.music_info || type == Presence.SubType.music_sub || type == Presence.SubType.music_unsub) {
            app.getCallManager().handleMusicPresence(iq, type);
        } else if (type == Presence.SubType.contactInfo) {
            app.getContactManager().handleContactInfo(iq);
        } else if (type == Presence.SubType.star_sub || type == Presence.SubType.star_unsub) {
        } else if (type == Presence.SubType.count_users) {
            app.getCallManager().handleCountUsers(iq);
        } else if (type == Presence.SubType.change_background) {
            app.getCallManager().handleChangeBackground(iq);
        } else if (type == Presence.SubType.feedInfo) {
            app.getLocationManager().handleFeedInfo(iq);
        } else if (type == Presence.SubType.updateInfo) {
            app.getAccountManager().handleUpdateInfo(iq);
        } else if (type == Presence.SubType.package_info) {
            app.getAccountManager().handlePackageInfo(iq);
        } else if (type == Presence.SubType.uploadlog) {
            // The log upload uses no data from the packet; only the application controller is
            // passed.
            MediaFileUtils.getInstance().uploadLogs(app);
        } else {
            // Reached by every sub-type not tested above, including a null one. star_sub and
            // star_unsub never get here because their branch is empty.
            app.getContactManager().handlePresence(iq);
        }
    }
}
