/*
 * Manages one XMPP connection for the app and everything sent over it. It builds a connection
 * configuration from the message domain URL and stored preferences, then connects either by phone
 * and code or by username and token. After login it registers packet listeners, sends presences
 * and client info, and schedules a ping alarm. Outgoing messages, receipts, typing states, music
 * packets and subscriptions are addressed by thread type and sent through sendXmppPacket, which
 * drops them while not authenticated. Connection state and the state-listener list are static and
 * shared through the notify methods; disconnect and resetConnection null the connection and
 * config, so the next login rebuilds both.
 */
package com.jalrolix.mocha.network.connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.jalrolix.config.DebugConfig;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.broadcast.AlarmReceiver;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.MiscConstants;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;

import com.jalrolix.mocha.helper.api.ServiceReporter;
import com.jalrolix.mocha.helper.view.CryptoHelper;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ErrorMessageMapper;
import com.jalrolix.mocha.manager.RetryManager;
import com.jalrolix.mocha.network.fileTransfer.AvatarUploadTask;
import com.jalrolix.mocha.network.fileTransfer.CoverUploadTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.c.MessageErrorPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.c.PingIq;
import org.jivesoftware.smack.c.Presence;
import org.jivesoftware.smack.c.ReceiptPacket;
import org.jivesoftware.smack.c.ChatMessagePacket;
import org.jivesoftware.smack.c.ReceiptRequestPacket;
import org.jivesoftware.smack.AppConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.AppXMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class XmppConnectionManager {
    private static final String TAG = "i";

    /**
     * Flag for states of connection: 1 connecting, 2 connected, -1 disconnected
     */
    private static int connectionState;

    /**
     * Static and replaced with an empty list by each constructor call, so listeners added earlier
     * are lost if a second instance is built. addListener and removeListener use it without a null
     * check, so an instance must exist first; the notify methods check for null. As a
     * CopyOnWriteArrayList it lets the notify loops run over a snapshot while listeners are added
     * or removed during a callback.
     */
    private static CopyOnWriteArrayList<LoadStateListener> listeners;

    /**
     * XMPP configuration
     */
    private AppConnectionConfiguration connectionConfig;
    /**
     * Replaced by the ApplicationController passed to connectByToken, so later sends use that
     * instance's resources and managers.
     */
    private ApplicationController application;

    /**
     * Milliseconds of the last packet known to have come from the server; sendPing sends only once
     * pingInterval has passed since this value, and a ping reply updates it.
     */
    private long lastPacketTime = 0;
    /**
     * The 60000 here is overwritten in the constructor by loadConnectionConfig, which reads
     * "ping.interval" from preferences with a default of "90000".
     */
    private long pingInterval = 60000L;
    /**
     * Static, so it keeps the time of the most recent notifyConnected across instances; it stays 0
     * until the first successful connection.
     */
    private static long lastConnectedTime = 0;
    /**
     * Set when a token login attempt starts; connectByToken uses it only to log how long a
     * successful login took.
     */
    private long loginStartTime = 0l;
    /**
     * Receipts are queued here for resending: seen receipts always, and delivery receipts for
     * offline messages that were saved.
     */
    private RetryManager sessionHelper;

    /**
     * Connection
     */
    private AppXMPPConnection xmppConnection;

    /**
     * Listener
     */
    private IqPacketListener presenceListener;
    /**
     * Despite the field names, this one handles ReceiptRequestPacket, the next handles
     * ReceivedAckPacket, and the Presence handler is held in presenceListener; registration is in
     * registerIqListener, registerReceiptListener and registerPresenceListener.
     */
    private MessageReceiptListener iqListener;
    private ChatMessageListener receiptListener;
    private MessagePacketListener messageListener;
    private GsmMessageListener smsListener;
    private SaslSuccessListener saslListener;
    private VoicemailResponseListener errorListener;
    private XmppConnectionListener connectionErrorListener;
    /**
     * The filter that matches TokenSuccess packets for saslListener; rebuilt on every
     * registerSaslListener call.
     */
    private org.jivesoftware.smack.filter.PacketFilter saslFeature;
    /**
     * Each is non-null only while its send is running; sendClientInfo and sendPing return at once
     * when their thread is set, so at most one of each runs, and each thread clears its field in
     * finally.
     */
    private Thread infoThread, pingThread;
    private SharedPreferences preferences;
    /**
     * Counts consecutive failed pings; reset to 0 by a ping reply and by restartPing. At 2 or more
     * the connection listener is told the connection closed.
     */
    private int pingFailCount;
    /**
     * Filled by createRoster from the current connection during registerAllListeners; it is not
     * loaded at login because the configuration turns roster loading off.
     */
    public org.jivesoftware.smack.Roster roster;

    /**
     * preferences must be set before loadConnectionConfig, because that reads the ping interval
     * and, through createConnectionConfig, the SSL choice from them.
     */
    public XmppConnectionManager(ApplicationController mApplication) {
        application = mApplication;
        listeners = new CopyOnWriteArrayList<>();
        preferences = mApplication.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        loadConnectionConfig();
        DebugConfig.DEBUG = false;
        sessionHelper = RetryManager.getInstance(mApplication);
    }

    /**
     * Every register method here calls xmppConnection directly, so a connection must exist first:
     * connectByCode and connectByToken create it before calling this. Each call builds new
     * listener objects and stores them in the fields.
     */
    private void registerAllListeners(ApplicationController mApplication) {
        registerPresenceListener();
        registerMessageListener(mApplication);
        registerIqListener(mApplication);
        createRoster();
        registerReceiptListener(mApplication);
        registerSmsListener(mApplication);
        registerErrorListener(mApplication);
    }

    /**
     * add 1 listener vao manager
     *
     * @param listener
     */
    public static void addListener(LoadStateListener listener) {
        // The contains check keeps a listener from being added twice, so each listener gets one
        // callback per state change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(LoadStateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Synchronized on the class, like the other two notify methods, so state changes and their
     * callbacks do not interleave. The time and state are stored even when no listener list exists
     * yet.
     */
    public static synchronized void notifyConnected() {
        lastConnectedTime = System.currentTimeMillis();
        connectionState = 2;
        if (listeners == null) {
            return;
        }
        for (LoadStateListener listener : listeners) {
            AppLogger.info(TAG, "notifyXMPPConnected");
            if (listener != null) {
                listener.onXmppConnected();
            }
        }
    }

    /**
     * Sets the shared state to 1 (connecting) before telling each listener; null entries are
     * skipped.
     */
    public static synchronized void notifyConnecting() {
        connectionState = 1;
        if (listeners == null) {
            return;
        }
        for (LoadStateListener listener : listeners) {
            AppLogger.info(TAG, "notifyXMPPConnecting");
            if (listener != null) {
                listener.onXmppConnecting();
            }
        }
    }


    /**
     * Sets the shared state to -1; disconnect, resetConnection and a failed connectByToken all
     * call this.
     */
    public static synchronized void notifyDisconnected() {
        connectionState = -1;
        if (listeners == null) {
            return;
        }
        for (LoadStateListener listener : listeners) {
            if (listener != null) {
                listener.onXmppDisconnected();
            }
        }
    }

    /**
     * The AndFilter wraps a single type filter, so any ChatMessagePacket is passed to the message
     * listener.
     */
    private void registerMessageListener(ApplicationController mApplication) {
        org.jivesoftware.smack.filter.AndFilter messageFilter = new org.jivesoftware.smack.filter.AndFilter(new org.jivesoftware.smack.filter.PacketTypeFilter(ChatMessagePacket.class));
        messageListener = new MessagePacketListener(mApplication);
        xmppConnection.addPacketListener(messageListener, messageFilter);
    }


    private void registerIqListener(ApplicationController mApplication) {
        org.jivesoftware.smack.filter.AndFilter messageFilter = new org.jivesoftware.smack.filter.AndFilter(new org.jivesoftware.smack.filter.PacketTypeFilter(ReceiptRequestPacket.class));
        iqListener = new MessageReceiptListener(mApplication);
        xmppConnection.addPacketListener(iqListener, messageFilter);
    }

    /**
     * Both conditions must hold: the packet is an SmsStatusPacket and its sender address contains
     * "sms.reeng".
     */
    private void registerSmsListener(ApplicationController mApplication) {
        org.jivesoftware.smack.filter.AndFilter smsFilter =
                new org.jivesoftware.smack.filter.AndFilter(new org.jivesoftware.smack.filter.PacketTypeFilter(org.jivesoftware.smack.c.SmsStatusPacket.class),
                        new org.jivesoftware.smack.filter.FromContainsFilter("sms.reeng"));
        smsListener = new GsmMessageListener(mApplication);
        xmppConnection.addPacketListener(smsListener, smsFilter);
    }

    /**
     * Routes every MessageErrorPacket to a VoicemailResponseListener.
     */
    private void registerErrorListener(ApplicationController mApplication) {
        org.jivesoftware.smack.filter.AndFilter error = new org.jivesoftware.smack.filter.AndFilter(new org.jivesoftware.smack.filter.PacketTypeFilter(MessageErrorPacket.class));
        errorListener = new VoicemailResponseListener(mApplication);
        xmppConnection.addPacketListener(errorListener, error);
    }

    private void registerReceiptListener(ApplicationController mApplication) {
        org.jivesoftware.smack.filter.AndFilter statusFilter = new org.jivesoftware.smack.filter.AndFilter(new org.jivesoftware.smack.filter.PacketTypeFilter(org.jivesoftware.smack.c.ReceivedAckPacket.class));
        receiptListener = new ChatMessageListener(mApplication);
        xmppConnection.addPacketListener(receiptListener, statusFilter);
    }

    /**
     * Every Presence packet goes to an IqPacketListener built with the stored application.
     */
    private void registerPresenceListener() {
        org.jivesoftware.smack.filter.AndFilter qFilter = new org.jivesoftware.smack.filter.AndFilter(new org.jivesoftware.smack.filter.PacketTypeFilter(Presence.class));
        presenceListener = new IqPacketListener(application);
        xmppConnection.addPacketListener(presenceListener, qFilter);
    }

    /**
     * Runs only when the socket is connected; otherwise connectionErrorListener keeps whatever
     * value it had. The same listener object is handed to NetworkHelper for connectivity changes
     * and is the one sendPing reports ping timeouts to.
     */
    private void registerConnectionListener() {
        if (isConnected()) {
            connectionErrorListener = new XmppConnectionListener(application, xmppConnection, this);
            xmppConnection.addConnectionListener(connectionErrorListener);
            NetworkHelper.getInstance();
            NetworkHelper.setConnectivityListener(connectionErrorListener);
        }
    }

    /**
     * Only detaches the listener; the field keeps the object, so a later call removes the same
     * instance again.
     */
    private void removeSaslListener() {
        if (saslListener != null) {
            xmppConnection.removePacketListener(saslListener);
        }
    }

    /**
     * Returns 0 until one of the notify methods has run, since the static int starts at its
     * default.
     */
    public static int getConnectionState() {
        return connectionState;
    }

    public static long getLastConnectedTime() {
        return lastConnectedTime;
    }

    private void createRoster() {
        roster = xmppConnection.getRoster();
    }

    /**
     * -----------------------------------
     * Config connection
     * -----------------------------------
     */
    private void loadConnectionConfig() {
        // These Smack settings are process-wide. The 10000 ms reply timeout is how long
        // sendIqAndWait and sendIqPacket wait for an answer before getting null.
        org.jivesoftware.smack.SmackConfiguration.setPacketReplyTimeout(10000);
        org.jivesoftware.smack.SmackConfiguration.setKeepAliveInterval(40000);
        // A stored value that is not a decimal number makes Long.valueOf throw
        // NumberFormatException, which is not caught here and so leaves the caller, including the
        // constructor.
        pingInterval = Long.valueOf(preferences.getString("ping.interval", "90000"));
        AppLogger.info(TAG, "pingInterval = " + pingInterval);
        org.jivesoftware.smack.SmackConfiguration.setPacketCollectorSize(60000);
        // Must come after the global settings, and it is also what rebuilds connectionConfig after
        // disconnect or resetConnection nulled it.
        createConnectionConfig();
    }

    /**
     * create xmpp connectionConfig
     */
    private void createConnectionConfig() {
        try {
            URL url = new URL(DomainManager.getInstance(application).getMessageDomain());
            AppLogger.warn(TAG, "setConnectionConfiguration - url: " + url);
            int port = url.getPort();
            int enableSsl = preferences.getInt("PREF_MOCHA_ENABLE_SSL", -1);
            // Only an unset SSL preference with URL port 5225 changes the port. Example: port 5225
            // with preference -1 gives 5228; port 5225 with preference 1 or 2 stays 5225; port
            // 5222 stays 5222 whatever the preference. A URL without a port gives -1 from getPort,
            // passed on as is.
            int xmppPort = enableSsl == -1 && port == 5225 ? 5228 : port;
            this.connectionConfig = new AppConnectionConfiguration(url.getHost(), xmppPort, "reeng");
            connectionConfig.setCompressionEnabled(false);
            connectionConfig.setSASLAuthenticationEnabled(true);
            connectionConfig.setResource("reeng");
            // The library does not reconnect on its own; reconnecting goes through reconnect() and
            // IMService.
            connectionConfig.setReconnectionAllowed(false);
            // Preference 1 turns security off; 2 and every other value, including the unset -1,
            // leave it enabled.
            if (enableSsl == 1) {
                connectionConfig.setSecurityMode(AppConnectionConfiguration.SecurityMode.disabled);
            } else if (enableSsl == 2) {
                connectionConfig.setSecurityMode(AppConnectionConfiguration.SecurityMode.enabled);
            } else {
                //default case
                connectionConfig.setSecurityMode(AppConnectionConfiguration.SecurityMode.enabled);
            }
            // No presence is sent at login because sendAvailablePresence sends the available,
            // foreground and log presences itself afterwards.
            connectionConfig.setSendPresence(false);
            connectionConfig.setRosterLoadedAtLogin(false);
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        }
    }


    /**
     * Builds the config and connection only if missing, and calls connectAndLogin only when the
     * socket is not already connected, so repeated calls reuse a live connection. XMPPException
     * from connectAndLogin propagates to the caller.
     */
    private void connectAnonymously() throws XMPPException {
        AppLogger.info(TAG, "initConnectionAsAnonymous");
        if (xmppConnection == null) {
            AppLogger.info(TAG, "mConnection == null");
            if (connectionConfig == null) {
                AppLogger.info(TAG, "mConfig == null");
                loadConnectionConfig();
            }
            xmppConnection = new AppXMPPConnection(connectionConfig, application);
        }
        if (!xmppConnection.isConnected()) {
            AppLogger.info(TAG, "!mConnection.isConnected()");
            xmppConnection.connectAndLogin();
        }
    }

    /**
     * Each call builds a new filter and listener and overwrites the fields; removeSaslListener
     * only detaches the latest one.
     */
    private void registerSaslListener(ApplicationController mApplication) {
        saslFeature = new org.jivesoftware.smack.filter.AndFilter(new org.jivesoftware.smack.filter.PacketTypeFilter(org.jivesoftware.smack.sasl.TokenSuccess.class));
        saslListener = new SaslSuccessListener(mApplication);
        xmppConnection.addPacketListener(saslListener, saslFeature);
    }

    /**
     * The order matters: the connection must exist before listeners are registered, and
     * registerConnectionListener only acts once connected. Login failures propagate as
     * XMPPException before the presence, ping and data loading steps run. Unlike connectByToken,
     * this path does not call notifyConnected.
     */
    public void connectByCode(ApplicationController mApplication, String phone, String code) throws XMPPException {
        long startTime = System.currentTimeMillis();
        connectAnonymously();
        registerSaslListener(mApplication);
        registerAllListeners(mApplication);
        org.jivesoftware.smack.packet.IQ response = xmppConnection.login(phone, code, "reeng", "code");
        AppLogger.warn(TAG, "connectByCode  response: " + response.toXML());
        registerConnectionListener();
        // The reason "code" never matches the skip rule in sendClientInfo, so client info is
        // always sent after a code login unless one is already in flight.
        sendAvailablePresence("code");
        restartPing();
        ApplicationController mApp = (ApplicationController) mApplication.getApplicationContext();
        // The cast assumes the application context is itself an ApplicationController.
        mApp.startLoadDataThread();
        DeviceUtils.sendDeviceId(mApp, phone);
    }

    /**
     * ===============================================
     * some  function to send iq, xmpp packet to server
     * ===============================================
     */
    public org.jivesoftware.smack.packet.IQ sendIqAndWait(Packet iq, boolean anonymous) throws XMPPException {
        // In anonymous mode this connects first and skips the authentication check. Otherwise it
        // throws XMPPException if there is no connection or if n() is false.
        if (anonymous) {
            // The collector is created before sendPacket so a fast reply with the same packet id
            // is not missed. nextResult waits up to the global reply timeout and returns null when
            // nothing arrives; a reply that is not an IQ fails the cast with ClassCastException.
            connectAnonymously();
        }
        if (xmppConnection == null) {
            throw new XMPPException("no connection");
        }
        if (!anonymous && !xmppConnection.isAuthenticated()) {
            throw new XMPPException("not authenticated");
        }
        // Matching is by packet id only, so the iq must already carry its id when passed in.
        org.jivesoftware.smack.filter.PacketIDFilter packetFilter = new org.jivesoftware.smack.filter.PacketIDFilter(iq.getPacketID());
        PacketCollector packetCollector = xmppConnection.createPacketCollector(packetFilter);
        xmppConnection.sendPacket(iq);
        org.jivesoftware.smack.packet.IQ result = (org.jivesoftware.smack.packet.IQ) packetCollector.nextResult(org.jivesoftware.smack.SmackConfiguration.getPacketReplyTimeout());
        return result;
    }

    /**
     * Same wait-for-reply logic as sendIqAndWait with anonymous false: it requires an
     * authenticated connection and returns null on timeout.
     */
    public org.jivesoftware.smack.packet.IQ sendIqPacket(Packet iq) throws XMPPException {
        if (xmppConnection == null) {
            throw new XMPPException("no connection");
        }
        if (!xmppConnection.isAuthenticated()) {
            throw new XMPPException("not authenticated");
        }
        org.jivesoftware.smack.filter.PacketIDFilter packetFilter = new org.jivesoftware.smack.filter.PacketIDFilter(iq.getPacketID());
        PacketCollector packetCollector = xmppConnection.createPacketCollector(packetFilter);
        xmppConnection.sendPacket(iq);
        org.jivesoftware.smack.packet.IQ result = (org.jivesoftware.smack.packet.IQ) packetCollector.nextResult(org.jivesoftware.smack.SmackConfiguration.getPacketReplyTimeout());
        return result;
    }

    /**
     * Requires connectionConfig to exist; it is null after disconnect or resetConnection until
     * loadConnectionConfig runs again.
     */
    public void setToken(String token) {
        connectionConfig.setToken(token);
    }

    public void setLastPacketTime(long lastPacketTime) {
        this.lastPacketTime = lastPacketTime;
    }


    // handle login success
    private void sendAvailablePresence(String sourceReason) {
        // Runs after each successful login, in order: available presence, client info, foreground
        // or background state, then the log presence with the failed-login count.
        Presence presence = new Presence(Presence.PresenceType.available);
        // Clears the language so no language value goes out on this presence.
        presence.setLanguage(null);
        presence.setSubType(Presence.SubType.available);
        sendPresence(presence);
        sendClientInfo(sourceReason);
        updateBackgroundState();
        sendLoginStatus();
    }

    public void sendClientInfo(String sourceReason) {
        // The skip check below compares the stored version with the constant 161, the same value
        // written back on success.
        int oldVersion = preferences.getInt("PREF_CLIENT_INFO_CODE_VERSION", -1);
        final String currentLanguage = application.getAccountManager().getDeviceLanguage();
        // The default is the current language, so a device that never stored a language counts as
        // unchanged.
        String oldLanguage = preferences.getString("PREF_CLIENT_INFO_DEVICE_LANGUAGE", currentLanguage);
        // Client info is skipped only for token logins where both the stored version and the
        // language match. Example: a token login with version 161 stored and the same language
        // sends nothing; a language change or a "code" login sends it.
        if (sourceReason.equals("token") && (161 == oldVersion) && currentLanguage.equals(oldLanguage)) {
            AppLogger.info(TAG, "currentVersion == oldVersion = " + 161 + " currentLanguage == oldLanguage = " + currentLanguage);
            return;
        }
        // A send already in flight wins; this call is dropped, not queued.
        if (infoThread != null) {
            return;
        }
        infoThread = new Thread() {
            public void run() {
                AppLogger.info(TAG, "update info --> send client info");
                String revision = application.getResources().getString(R.string.revision);
                String device = Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.MODEL;
                String osVersion = Build.VERSION.RELEASE;
                String platform = "Android";
                String deviceId = DeviceUtils.getDeviceId2(application);
                org.jivesoftware.smack.c.InfoIq clientInfoIq = new org.jivesoftware.smack.c.InfoIq();
                clientInfoIq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
                clientInfoIq.setName("client_info");
                clientInfoIq.setField("platform", platform);
                clientInfoIq.setField("os_version", osVersion);
                clientInfoIq.setField("device", device);
                clientInfoIq.setField("revision", revision);
                clientInfoIq.setField("version", "timor_2.7.2");
                clientInfoIq.setField("device_id", deviceId);
                clientInfoIq.setField("language", currentLanguage);
                try {
                    // Uses the authenticated path, so a lost login makes this throw; the exception
                    // is only printed and the preferences stay unchanged.
                    org.jivesoftware.smack.packet.IQ info = sendIqAndWait(clientInfoIq, false);
                    if (info != null && info.getType() != null) {
                        org.jivesoftware.smack.packet.IQ.Type type = info.getType();
                        if (type == org.jivesoftware.smack.packet.IQ.Type.RESULT) {
                            AppLogger.info(TAG, "update info --> success");
                            // Both values are stored only on a RESULT reply, so an error reply or
                            // timeout leaves the old values and the next token login sends client
                            // info again.
                            preferences.edit().putInt("PREF_CLIENT_INFO_CODE_VERSION", 161).commit();
                            preferences.edit().putString("PREF_CLIENT_INFO_DEVICE_LANGUAGE", currentLanguage).commit();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally so a failed or timed-out send does not block later ones.
                    infoThread = null;
                }
            }
        };
        // Runs as a separate thread because sendIqAndWait blocks for up to the reply timeout.
        infoThread.setPriority(Thread.MAX_PRIORITY);
        infoThread.start();
    }

    // send offline status (log) if need
    /**
     * Called when the server turns tracking on: the session's log presence goes out again, so the
     * tracker starts from this session's login report.
     */
    public void startTracking() {
        sendLoginStatus();
    }

    /**
     * The counter is reset before the presence is built, and its old value goes into the presence.
     * Example: three failed token logins followed by a success send a log presence with 3 failed
     * logins and store 0.
     */
    private void sendLoginStatus() {
        int countFailLogin = preferences.getInt("PREF_COUNT_LOGIN_FAIL", 0);
        if (countFailLogin > 0) {
            preferences.edit().putInt("PREF_COUNT_LOGIN_FAIL", 0).apply();
        }
        Presence presence = new Presence(Presence.PresenceType.available);
        presence.setSubType(Presence.SubType.log);
        presence.setFailedLogins(countFailLogin);
        sendPresence(presence);
    }

    /**
     * Only a foreground app sends a presence here; a background app just records that a background
     * presence is pending and that foreground was not announced.
     */
    private void updateBackgroundState() {
        application.getCacheManager().updateForegroundState();
        if (application.getCacheManager().isAppForeground()) {
            application.getCacheManager().setForegroundNotified(true);
            sendAvailability(false);
        } else {
            application.getCacheManager().setBackgroundPending(true);
            application.getCacheManager().setForegroundNotified(false);
        }
    }

    /**
     * Available presence whose sub type tells the server whether the app is in the background or
     * the foreground; signed and sent through sendPresence.
     */
    public void sendAvailability(boolean isBackground) {
        Presence availableStauts = new Presence(Presence.PresenceType.available);
        if (isBackground) {
            availableStauts.setSubType(Presence.SubType.background);
        } else {
            availableStauts.setSubType(Presence.SubType.foreground);
        }
        sendPresence(availableStauts);
    }

    /**
     * Cancels any existing alarm before scheduling, so one ping alarm stays registered. stopPing
     * passes the same request value when cancelling.
     */
    private void restartPing() {
        stopPing();
        pingFailCount = 0;
        AlarmReceiver alarmReceiver = application.getAlarmReceiver();
        if (alarmReceiver != null) {
            alarmReceiver.setPingAlarm(application, 13579);
        }
    }

    /**
     * Only cancels the alarm; a ping thread already running still finishes.
     */
    private void stopPing() {
        AppLogger.info(TAG, "stopPing");
        AlarmReceiver alarmReceiver = application.getAlarmReceiver();
        if (alarmReceiver != null) {
            alarmReceiver.cancelAlarm(application, 13579);
        }
    }

    /**
     * Three gates run in order: an authenticated connection, enough time since lastPacketTime, and
     * no ping already running. Only when all pass does a thread send the ping.
     */
    public void sendPing() {
        if (!isAuthenticated2()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!TimeHelper.isIntervalPassed(lastPacketTime, now, pingInterval)) {
            AppLogger.info(TAG, "not passed enough time from last time received a packet from server --> no need to send ping");
            return;
        } else {
            AppLogger.info(TAG, "passed enough time --> will send ping");
        }
        if (pingThread != null) {
            return;
        }
        pingThread = new Thread() {
            public void run() {
                AppLogger.info(TAG, "ping running");
                PingIq iq = new PingIq(org.jivesoftware.smack.packet.IQ.Type.GET);
                try {
                    // Blocks for up to the global reply timeout; both a null result and an
                    // exception count as a failure.
                    org.jivesoftware.smack.packet.IQ result = sendIqAndWait(iq, false);
                    if (result != null) {
                        //TODO cap nhat: lasttime=now
                        AppLogger.info(TAG, "ping response " + result.toXML());
                        // A reply counts as server traffic, so the next ping waits a full interval
                        // from now.
                        setLastPacketTime(System.currentTimeMillis());
                        pingFailCount = 0;
                    } else {
                        //TODO khong update time
                        AppLogger.info(TAG, "ping response = null");
                        pingFailCount++;
                    }
                } catch (Exception e) {
                    //TODO khong update time
                    e.printStackTrace();
                    pingFailCount++;
                } finally {
                    AppLogger.info(TAG, "ping fail " + pingFailCount + " times");
                    // Example: the first failure makes the count 1 and nothing happens; the second
                    // makes it 2 and the connection listener is told the connection closed.
                    // Nothing here resets the count, so each further failure reports again. No
                    // report is made when connectionErrorListener is null, as after
                    // removeAllListeners.
                    if (connectionErrorListener != null && pingFailCount >= 2) {
                        connectionErrorListener.connectionClosedOnError(new Exception("ping timeout"));
                    }
                    // Cleared in finally so the next alarm can start a new ping whatever the
                    // outcome.
                    pingThread = null;
                }
            }
        };
        // A separate thread is needed because sendIqAndWait blocks while waiting for the reply.
        pingThread.setPriority(Thread.MAX_PRIORITY);
        pingThread.start();

    }

    // ===========================send xmpp packet===========================

    /**
     * sen data of xmpp packet
     * <p/>
     * return : 200 : success
     * : 604: error server connection
     * : 490 : abnormal error
     *
     * @param message
     * @param mThread
     */
    public RequestInfo sendReengMessage(ChatMessage message, ChatThread mThread) {
        // Returns 604 with a localized message when not authenticated, 200 once sendPacket
        // returns, and 490 when sendPacket throws IllegalStateException or NullPointerException.
        // Other exceptions, including the IllegalArgumentException for unhandled message types,
        // reach the caller.
        AppLogger.info(TAG, "sendReengMessage " + message);
        RequestInfo requestInfo = new RequestInfo();
        if (!isAuthenticated2()) {
            AppLogger.info(TAG, "sendXmppPacket !isAuthenticated() ???????????????????????");
            requestInfo.setErrorCode(604);
            requestInfo.setDescription(application.getResources().getString(R.string.e604_error_connect_server));
            return requestInfo;
        }
        // Thread type picks the address domain and chat type: 0 one-to-one, 1 group, 3 room, 4
        // broadcast, 2 official. Any other type leaves both unset.
        int threadType = mThread.getThreadType();
        ChatMessagePacket reengPacket = new ChatMessagePacket();
        reengPacket.setPacketID(message.getPacketId());
        String myName;
        // A one-to-one message adds both names only for a stranger thread that has a StrangerInfo.
        if (threadType == 0) {
            reengPacket.setTo(message.getReceiver() + "@reeng/reeng");
            reengPacket.setChatType(ChatMessagePacket.ChatType.chat);
            StrangerInfo strangerPhoneNumber = mThread.getStrangerPhoneNumber();
            // Stranger names are added only for a stranger thread that has a StrangerInfo.
            // An empty own name falls back to the account user name.
            if (strangerPhoneNumber != null && mThread.isStranger()) {
                reengPacket.setFriendName(strangerPhoneNumber.getFriendName());
                myName = strangerPhoneNumber.getMyName();
                if (TextUtils.isEmpty(myName)) {
                    myName = application.getAccountManager().getUserName();
                }
                reengPacket.setMyName(myName);
            }
        } else if (threadType == 1) {
            reengPacket.setTo(message.getReceiver() + "@muc.reeng/reeng");
            reengPacket.setChatType(ChatMessagePacket.ChatType.groupchat);
        } else if (threadType == 3) {
            myName = application.getAccountManager().getUserName();
            reengPacket.setTo(message.getReceiver() + "@room.reeng/reeng");
            reengPacket.setChatType(ChatMessagePacket.ChatType.roomchat);
            reengPacket.setSenderName(myName);
            reengPacket.setNoAck(true);
        } else if (threadType == 4) {
            reengPacket.setTo(message.getReceiver() + "@broadcast.reeng/reeng");
            reengPacket.setChatType(ChatMessagePacket.ChatType.chat);
            reengPacket.setBroadcastNumbers(mThread.getBroadcastNumbers());
        } else if (threadType == 2) {
            reengPacket.setTo(message.getReceiver() + "@offical.reeng/reeng");
            reengPacket.setChatType(ChatMessagePacket.ChatType.offical);
            reengPacket.setNoAck(true);
        }

        // Each case copies only the fields its sub type uses; text and location carry the body
        // text, file-based types carry file name, id and size.
        switch (message.getMessageType()) {
            case text:
                reengPacket.setSubType(ChatMessagePacket.SubType.text);
                reengPacket.setBodyText(message.getContent());
                break;
            case image:
                reengPacket.setSubType(ChatMessagePacket.SubType.image);
                reengPacket.setFileName(message.getFileName());
                reengPacket.setFileId(message.getFileId());
                reengPacket.setSize(message.getSize());
                reengPacket.setRatio(message.getRatio());
                break;
            case file:
                reengPacket.setSubType(ChatMessagePacket.SubType.file);
                reengPacket.setFileName(message.getFileName());
                reengPacket.setFileId(message.getFileId());
                reengPacket.setSize(message.getSize());
                break;
            case voicemail:
                reengPacket.setSubType(ChatMessagePacket.SubType.voicemail);
                reengPacket.setFileName(message.getFileName());
                reengPacket.setFileId(message.getFileId());
                reengPacket.setSize(message.getSize());
                reengPacket.setDuration(message.getDuration());
                reengPacket.setRatio(message.getRatio());
                break;
            case shareContact:
                reengPacket.setSubType(ChatMessagePacket.SubType.contact);
                // Share-contact reuses fields: the message content goes into the file-id field and
                // the message's file id into the contact-number field.
                reengPacket.setFileId(message.getContent());
                reengPacket.setContactNumber(message.getFileId());
                break;
            case shareVideo:
                reengPacket.setSubType(ChatMessagePacket.SubType.sharevideov2);
                reengPacket.setFileName(message.getFileName());
                reengPacket.setFileId(message.getFileId());
                reengPacket.setSize(message.getSize());
                reengPacket.setDuration(message.getDuration());
                reengPacket.setVideoExtraInfo(message.getExtraInfo());
                reengPacket.setRatio(message.getRatio());
                break;
            case voiceSticker:
                reengPacket.setSubType(ChatMessagePacket.SubType.voicesticker);
                reengPacket.setStickerFileId(message.getFileId());
                reengPacket.setSticker(message.getStickerItem());
                break;
            case shareLocation:
                reengPacket.setSubType(ChatMessagePacket.SubType.location);
                reengPacket.setBodyText(message.getContent());
                reengPacket.setLocationSubInfo(message.getSubInfo());
                reengPacket.setLocationExtraInfo(message.getExtraInfo());
                break;
            case transferMoney:
                reengPacket.setSubType(ChatMessagePacket.SubType.transfer_money);
                reengPacket.setTransferContent(message.getContent());
                reengPacket.setTransferExtraInfo(message.getExtraInfo());
                reengPacket.setTransferSubInfo(message.getSubInfo());
                break;
            // These types are sent with only the address, chat type and packet id, with no sub
            // type or body set here.
            case actionPlayMusic:
            case actionShareMusic:
            case inviteShareMusic:
            case notification:
            case funquiz:
                break;
            default:
                // Thrown after the packet was addressed but before anything is sent.
                throw new IllegalArgumentException();
        }
        try {
            xmppConnection.sendPacket(reengPacket);
            requestInfo.setErrorCode(200);
            return requestInfo;
        } catch (IllegalStateException ex) {
            AppLogger.error(TAG, "IllegalStateException", ex);
        } catch (NullPointerException ex) {
            AppLogger.error(TAG, "NullPointerException", ex);
        }
        requestInfo.setErrorCode(490);
        return requestInfo;
    }

    /**
     * Thread types other than 0, 1 and 3 return before any media fields are set, so nothing is
     * sent. The send goes through sendXmppPacket, so a lost login drops it without an error.
     */
    public void sendMusicMessage(ChatMessage message, MediaModel mediaModel, ChatThread mThread) {
        org.jivesoftware.smack.c.MusicPacket reengPacket = new org.jivesoftware.smack.c.MusicPacket();
        reengPacket.setPacketID(message.getPacketId());

        // A share action always carries setNoAck(true). An invite carries setNoAck(true) only in room threads
        // (type 3).
        if ((message.getMessageType() == MessageQueries.MessageType.actionShareMusic)) {
            reengPacket.setSubType(ChatMessagePacket.SubType.music_action);
            reengPacket.setAction(org.jivesoftware.smack.c.MusicPacket.Action.change);
            reengPacket.setNoAck(true);
        } else {
            reengPacket.setSubType(ChatMessagePacket.SubType.music_invite);
            if (mThread.getThreadType() != 3) {
                reengPacket.setNoAck(false);
            } else {
                reengPacket.setNoAck(true);
            }
        }

        if (mThread.getThreadType() == 0) {
            reengPacket.setChatType(ChatMessagePacket.ChatType.chat);
            reengPacket.setTo(message.getReceiver() + "@reeng/reeng");
            StrangerInfo strangerPhoneNumber = mThread.getStrangerPhoneNumber();
            if (mThread.isStranger() && strangerPhoneNumber != null) {
                reengPacket.setFriendName(strangerPhoneNumber.getFriendName());
                String myName = strangerPhoneNumber.getMyName();
                if (TextUtils.isEmpty(myName)) {
                    myName = application.getAccountManager().getUserName();
                }
                reengPacket.setMyName(myName);
            }
        } else if (mThread.getThreadType() == 1) {
            reengPacket.setChatType(ChatMessagePacket.ChatType.groupchat);
            reengPacket.setTo(message.getReceiver() + "@muc.reeng/reeng");
        } else if (mThread.getThreadType() == 3) {
            String myName = application.getAccountManager().getUserName();
            reengPacket.setChatType(ChatMessagePacket.ChatType.roomchat);
            reengPacket.setTo(message.getReceiver() + "@room.reeng/reeng");
            reengPacket.setSenderName(myName);
        } else {
            return;
        }

        // The room id comes from the message's extra info.
        reengPacket.setRoomId(message.getExtraInfo());
        reengPacket.setMediaId(mediaModel.getId());
        reengPacket.setMediaName(mediaModel.getName());
        reengPacket.setSinger(mediaModel.getSinger());
        reengPacket.setUrl(mediaModel.getUrl());
        reengPacket.setMediaUrl(mediaModel.getMedia_url());
        reengPacket.setImage(mediaModel.getImage());
        reengPacket.setCrbtCode(mediaModel.getCrbtCode());
        reengPacket.setCrbtPrice(mediaModel.getCrbtPrice());
        sendXmppPacket(reengPacket);
    }

    /**
     * Always addressed as a one-to-one chat with acks on. If the music room has no MediaModel the
     * method returns and nothing is sent.
     */
    public void sendMediaMessage(ChatMessage message, StrangerMusicRoom musicRoom, ChatThread mThread, ChatMessagePacket.SubType messageType) {
        org.jivesoftware.smack.c.MusicPacket reengPacket = new org.jivesoftware.smack.c.MusicPacket();
        reengPacket.setPacketID(message.getPacketId());

        reengPacket.setChatType(ChatMessagePacket.ChatType.chat);
        reengPacket.setTo(message.getReceiver() + "@reeng/reeng");

        reengPacket.setSubType(messageType);

        reengPacket.setNoAck(false);

        reengPacket.setRoomId(message.getExtraInfo());
        MediaModel mediaModel = musicRoom.getMediaModel();
        if (mediaModel == null) {
            return;
        }
        reengPacket.setMediaId(mediaModel.getId());
        reengPacket.setMediaName(mediaModel.getName());
        reengPacket.setSinger(mediaModel.getSinger());
        reengPacket.setUrl(mediaModel.getUrl());
        reengPacket.setMediaUrl(mediaModel.getMedia_url());
        reengPacket.setImage(mediaModel.getImage());
        reengPacket.setCrbtCode(mediaModel.getCrbtCode());
        reengPacket.setCrbtPrice(mediaModel.getCrbtPrice());

        StrangerInfo strangerPhoneNumber = mThread.getStrangerPhoneNumber();
        if (mThread.isStranger() && strangerPhoneNumber != null) {
            reengPacket.setFriendName(strangerPhoneNumber.getFriendName());
            String myName = strangerPhoneNumber.getMyName();
            if (TextUtils.isEmpty(myName)) {
                myName = application.getAccountManager().getUserName();
            }
            reengPacket.setMyName(myName);
        }
        // This runs after the stranger block, so the poster name is the last value passed to
        // setMyName.
        reengPacket.setMyName(musicRoom.getPosterName());
        reengPacket.setPosterAvatar(musicRoom.getPosterAvatar());
        reengPacket.setPosterNumber(musicRoom.getPosterNumber());
        sendXmppPacket(reengPacket);
    }

    /**
     * The data of a star-room subscribe: the time of the last message that the thread with this id
     * holds ("0" when it has none), so the room sends only what came after it.
     */
    public String getStarSubscribeData(int threadId) {
        ChatThread thread = application.getMessageManager().findThreadById(threadId);
        return String.valueOf(thread == null ? 0 : thread.getTimeOfLast());
    }

    /**
     * Builds a subscribe presence and then sets its type explicitly for both branches. Only a
     * subscribe carries data, the last-message time of the thread at pos; both carry the star id
     * and the room address.
     */
    public void sendStarSubscription(String roomId, int starId, boolean isStar, int pos) {
        Presence presence = new Presence(Presence.PresenceType.subscribe);
        if (isStar) {
            presence.setSubType(Presence.SubType.star_sub);
            presence.setPresenceType(Presence.PresenceType.subscribe);
            presence.setData(application.getXmppBusiness().getStarSubscribeData(pos));
        } else {
            presence.setSubType(Presence.SubType.star_unsub);
            presence.setPresenceType(Presence.PresenceType.unsubscribe);
        }
        presence.setStarId(starId);
        presence.setTo(roomId + "@room.reeng/reeng");
        sendPresence(presence);
    }

    /**
     * Builds a one-to-one music-leave packet signed from its chat and sub type; no message id is
     * taken from the caller. A null thread skips the stranger names.
     */
    public void sendMusicLeave(String toJid, String roomId, ChatThread mThreadMessage) {
        org.jivesoftware.smack.c.MusicPacket reengPacket = new org.jivesoftware.smack.c.MusicPacket();
        reengPacket.setChatType(ChatMessagePacket.ChatType.chat);
        reengPacket.setTo(toJid + "@reeng/reeng");
        reengPacket.setSubType(ChatMessagePacket.SubType.music_leave);

        // The signature is built from the values getChatType() and getSubType() return at this point. Moving this
        // step before or after other setters changes what is signed.
        String idMessage = reengPacket.getChatType().toString();
        String content = reengPacket.getSubType().toString();
        String signature = CryptoHelper.getInstance().createSignature(idMessage, content);
        reengPacket.setPacketID(signature);
        reengPacket.setNoAck(false);
        reengPacket.setRoomId(roomId);

        if (mThreadMessage != null) {
            StrangerInfo strangerPhoneNumber = mThreadMessage.getStrangerPhoneNumber();
            if (mThreadMessage.isStranger() && strangerPhoneNumber != null) {
                reengPacket.setFriendName(strangerPhoneNumber.getFriendName());
                String myName = strangerPhoneNumber.getMyName();
                if (TextUtils.isEmpty(myName)) {
                    myName = application.getAccountManager().getUserName();
                }
                reengPacket.setMyName(myName);
            }
        }
        sendXmppPacket(reengPacket);
    }

    /**
     * Sends a delivered receipt for a message that had no route. Splitting at "@" keeps the text
     * before the first "@" (for example "abc@reeng" gives "abc"); a number without "@" is used
     * whole.
     */
    public void sendNoRouteMessage(String idMessage, String number, String idThread, int threadType) {
        String numberReceive = number.split("@")[0];
        ReceiptPacket receipt = new ReceiptPacket();
        receipt.setSubType(ChatMessagePacket.SubType.no_route);
        receipt.setState(ReceiptPacket.State.delivered);
        receipt.addPacketId(idMessage);

        // Address and chat type follow the thread type as in sendReengMessage; unknown types fall
        // back to the event chat type on the one-to-one domain with no-ack.
        if (threadType == 0) {
            String myNumber = application.getAccountManager().getJidNumber();
            // A no-route receipt for your own number is flagged setNoAck(true) and marked no_route again
            // instead of being typed chat.
            if (myNumber != null && myNumber.equals(numberReceive)) {
                receipt.setNoAck(true);
                receipt.setSubType(ChatMessagePacket.SubType.no_route);
            } else {
                receipt.setChatType(ChatMessagePacket.ChatType.chat);
            }
            receipt.setTo(numberReceive + "@reeng/reeng");
        } else if (threadType == 1) {
            receipt.setChatType(ChatMessagePacket.ChatType.groupchat);
            receipt.setTo(numberReceive + "@muc.reeng/reeng");
            receipt.setMember(idThread);
        } else if (threadType == 3) {
            receipt.setChatType(ChatMessagePacket.ChatType.roomchat);
            receipt.setTo(numberReceive + "@room.reeng/reeng");
            receipt.setNoAck(true);
        } else if (threadType == 2) {
            receipt.setChatType(ChatMessagePacket.ChatType.offical);
            receipt.setTo(numberReceive + "@offical.reeng/reeng");
            receipt.setNoAck(true);
        } else if (threadType == 4) {
            receipt.setChatType(ChatMessagePacket.ChatType.chat);
            receipt.setTo(numberReceive + "@broadcast.reeng/reeng");
        } else {
            receipt.setChatType(ChatMessagePacket.ChatType.event);
            receipt.setTo(numberReceive + "@reeng/reeng");
            receipt.setNoAck(true);
        }
        // Signed only after the chat type is chosen, since the signature uses that value and the
        // sub type.
        String idMessAgeReceipt = receipt.getChatType().toString();
        String content = receipt.getSubType().toString();
        String signature = CryptoHelper.getInstance().createSignature(idMessAgeReceipt, content);
        receipt.setPacketID(signature);
        sendXmppPacket(receipt);
    }

    //After send message store to db
    public void sendDeliverMessage(ChatMessagePacket reengPacket, int threadType, boolean isOffline, boolean saveDB) {
        // The sender is the part of the from address before the first "@".
        String number = reengPacket.getFrom().split("@")[0];
        // When reengPacket.isNoAck() is true, no receipt is sent at all.
        if (reengPacket.isNoAck()) {
            return;
        }
        AppLogger.info(TAG, "sendDeliverMessage to " + number);
        ReceiptPacket receipt = new ReceiptPacket();
        receipt.setState(ReceiptPacket.State.delivered);
        receipt.addPacketId(reengPacket.getPacketID());

        if (threadType == 0) {
            receipt.setChatType(ChatMessagePacket.ChatType.chat);
            receipt.setTo(number + "@reeng/reeng");
        } else if (threadType == 1) {
            receipt.setChatType(ChatMessagePacket.ChatType.groupchat);
            receipt.setMember(reengPacket.getMember());
            receipt.setTo(number + "@muc.reeng/reeng");
        } else if (threadType == 3) {
            receipt.setChatType(ChatMessagePacket.ChatType.roomchat);
            receipt.setMember(reengPacket.getMember());
            receipt.setTo(number + "@room.reeng/reeng");
        } else if (threadType == 2) {
            receipt.setChatType(ChatMessagePacket.ChatType.offical);
            receipt.setMember(reengPacket.getMember());
            receipt.setTo(number + "@offical.reeng/reeng");
        } else if (threadType == 4) {
            receipt.setChatType(ChatMessagePacket.ChatType.chat);
            receipt.setTo(number + "@broadcast.reeng/reeng");
            receipt.setMember(reengPacket.getMember());
        }

        // The signature is taken before the sub type is chosen below, so it uses the receipt's sub
        // type as constructed, not no_route or event.
        String idMessAgeReceipt = receipt.getChatType().toString();
        String content = receipt.getSubType().toString();
        String signature = CryptoHelper.getInstance().createSignature(idMessAgeReceipt, content);
        receipt.setPacketID(signature);
        String myNumber = application.getAccountManager().getJidNumber();
        // A receipt for your own number in a one-to-one thread, or a receipt for a restore packet,
        // is sent as no_route with setNoAck(true) instead of as an event.
        if (threadType == 0 && myNumber != null && myNumber.equals(number)) {
            receipt.setNoAck(true);
            receipt.setSubType(ChatMessagePacket.SubType.no_route);

        } else if (reengPacket.getSubType() == ChatMessagePacket.SubType.restore) {
            receipt.setSubType(ChatMessagePacket.SubType.no_route);
            receipt.setNoAck(true);
        } else {
            // Ordinary receipts are events. Example: isOffline true and saveDB true gives seen
            // state 0 and a copy in the retry queue; any other combination gives seen state -1 and
            // no retry.
            receipt.setSubType(ChatMessagePacket.SubType.event);
            if (!isOffline || !saveDB) {
                receipt.setSeenState(-1);
            } else {
                receipt.setSeenState(0);
                sessionHelper.addRetryPacket(receipt);
            }
        }
        sendXmppPacket(receipt);

    }

    /**
     * One-to-one music status with no-ack; the packet id is the signature of chat type and sub
     * type, so both are set before it.
     */
    public void sendMusicStatus(String friendJid, String id, org.jivesoftware.smack.c.MusicPacket.MusicState state, ChatMessagePacket.SubType typePacket) {
        org.jivesoftware.smack.c.MusicPacket mediaMessage = new org.jivesoftware.smack.c.MusicPacket();
        mediaMessage.setNoAck(true);
        mediaMessage.setChatType(ChatMessagePacket.ChatType.chat);
        mediaMessage.setSubType(typePacket);
        mediaMessage.setTo(friendJid + "@reeng/reeng");
        mediaMessage.setPacketID(CryptoHelper.getInstance().createSignature(mediaMessage.getChatType().toString(), mediaMessage.getSubType().toString()));
        mediaMessage.setRoomId(id);
        mediaMessage.setMusicState(state);
        sendXmppPacket(mediaMessage);
    }

    /**
     * Answers a music action with the given response id and with content as the room id; no-ack
     * and signed the same way as sendMusicStatus.
     */
    public void sendMusicActionResponse(String friendJid, org.jivesoftware.smack.c.MusicPacket.Action state, String id, String content) {
        org.jivesoftware.smack.c.MusicPacket mediaMessage = new org.jivesoftware.smack.c.MusicPacket();
        mediaMessage.setNoAck(true);
        mediaMessage.setChatType(ChatMessagePacket.ChatType.chat);
        mediaMessage.setSubType(ChatMessagePacket.SubType.music_action_response);
        mediaMessage.setTo(friendJid + "@reeng/reeng");
        mediaMessage.setResponseId(id);
        mediaMessage.setRoomId(content);
        mediaMessage.setPacketID(CryptoHelper.getInstance().createSignature(mediaMessage.getChatType().toString(), mediaMessage.getSubType().toString()));
        sendXmppPacket(mediaMessage);
    }

    /**
     * Addressed to the friend's one-to-one address; only the presence type differs between
     * subscribe and unsubscribe, and no sub type is set here.
     */
    public void sendSubscribe(String friendJid, boolean isSub) {
        Presence subscribe = new Presence(Presence.PresenceType.subscribe);
        if (!isSub) {
            subscribe.setPresenceType(Presence.PresenceType.unsubscribe);
        }

        subscribe.setTo(friendJid + "@reeng/reeng");
        sendPresence(subscribe);
    }

    /**
     * No recipient is set; the list of rooms travels in the presence, and the sub type follows the
     * subscribe flag.
     */
    public void sendMusicSubscribe(ArrayList<String> roomStarList, boolean isSub) {
        Presence subscribe = new Presence(Presence.PresenceType.subscribe);

        if (isSub) {
            subscribe.setPresenceType(Presence.PresenceType.subscribe);
            subscribe.setSubType(Presence.SubType.music_sub);
        } else {
            subscribe.setPresenceType(Presence.PresenceType.unsubscribe);
            subscribe.setSubType(Presence.SubType.music_unsub);
        }

        subscribe.setRooms(roomStarList);
        sendPresence(subscribe);
    }


    /**
     * Both branches use the feedInfo sub type; only the presence type differs.
     */
    public void sendFeedSubscribe(boolean isSub) {
        Presence subscribe = new Presence(Presence.PresenceType.subscribe);
        if (isSub) {
            subscribe.setSubType(Presence.SubType.feedInfo);
            subscribe.setPresenceType(Presence.PresenceType.subscribe);
        } else {
            subscribe.setSubType(Presence.SubType.feedInfo);
            subscribe.setPresenceType(Presence.PresenceType.unsubscribe);
        }
        sendPresence(subscribe);
    }

    /**
     * send seen message
     *
     * @param lstMessage
     * @param mThreadMessage
     */
    public void sendSeenMessages(List<ChatMessage> lstMessage, ChatThread mThreadMessage) {
        // A null or empty list, or no connection at all, sends nothing; whether the connection is
        // authenticated is checked later by sendXmppPacket.
        if (lstMessage == null || lstMessage.isEmpty()) {
            return;
        }
        if (xmppConnection == null) {
            return;
        }
        int threadType = mThreadMessage.getThreadType();
        ChatMessage message = lstMessage.get(0);
        String toJId = message.getSender();
        // One-to-one threads send one receipt with every id, addressed to the sender of the first
        // message.
        if (threadType == 0) {
            sendSeenOfList(lstMessage, toJId, threadType, null);
        } else if (threadType == 1) {
            Map<String, ArrayList<ChatMessage>> hashMap = new HashMap<>();
            for (ChatMessage seen : lstMessage) {
                String key = seen.getSender();
                ArrayList<ChatMessage> lstTmp;
                if (hashMap.containsKey(key)) {
                    lstTmp = hashMap.get(key);
                } else {
                    lstTmp = new ArrayList<ChatMessage>();
                    hashMap.put(key, lstTmp);
                }
                lstTmp.add(seen);
            }
            Set<Map.Entry<String, ArrayList<ChatMessage>>> set = hashMap.entrySet();
            for (Map.Entry<String, ArrayList<ChatMessage>> entry : set) {
                String key = entry.getKey();
                ArrayList<ChatMessage> lstTmpFriend = entry.getValue();
                sendSeenOfList(lstTmpFriend, key, threadType, mThreadMessage.getServerId());
            }
        }
    }

    /**
     * utility method
     */
    private void sendSeenOfList(List<ChatMessage> lstMessage, String jid, int threadType, String roomId) {
        // All packet ids go into one receipt with seen state 1. A one-to-one receipt to the
        // account's own number is dropped before signing or queuing.
        ReceiptPacket receipt = new ReceiptPacket();
        receipt.setSubType(ChatMessagePacket.SubType.event);
        receipt.setState(ReceiptPacket.State.delivered);
        for (ChatMessage seen : lstMessage) {
            AppLogger.info(TAG, "sendSeenOfListMessage " + seen);
            receipt.addPacketId(seen.getPacketId());
        }
        if (threadType == 0) {
            String numberReceive = jid;
            String myNumber = application.getAccountManager().getJidNumber();
            if (myNumber != null && myNumber.equals(numberReceive)) {
                return;
            }
            receipt.setChatType(ChatMessagePacket.ChatType.chat);
            receipt.setTo(numberReceive + "@reeng/reeng");
        } else if (threadType == 1) {
            receipt.setChatType(ChatMessagePacket.ChatType.groupchat);
            receipt.setTo(roomId + "@muc.reeng/reeng");
            receipt.setMember(jid);
        } else if (threadType == 3) {
            receipt.setChatType(ChatMessagePacket.ChatType.roomchat);
            receipt.setTo(roomId + "@room.reeng/reeng");
            receipt.setMember(jid);
        } else {
            // Types other than 0, 1 and 3 return before the receipt is queued or sent.
            return;
        }
        receipt.setSeenState(1);
        // them sign
        String idMessAgeReceipt = receipt.getChatType().toString();
        String content = receipt.getSubType().toString();
        String signature = CryptoHelper.getInstance().createSignature(idMessAgeReceipt, content);
        receipt.setPacketID(signature);
        // Queued for retry before sending, so the receipt is kept for resending even if
        // sendXmppPacket drops it for a lost login.
        sessionHelper.addRetryPacket(receipt);
        sendXmppPacket(receipt);
    }

    /**
     * Send typeName typing chatState to friend
     */
    public void sendTypingState(String jid, int threadType) {
        // Typing uses the error state with the typing sub type. Thread types other than 0, 1, 3
        // and 4 leave the address and chat type unset. Not queued for retry.
        if (!isAuthenticated2()) {
            return;
        }
        ReceiptPacket receipt = new ReceiptPacket();
        receipt.setSubType(ChatMessagePacket.SubType.typing);
        receipt.setState(ReceiptPacket.State.error);

        if (threadType == 0) {
            receipt.setChatType(ChatMessagePacket.ChatType.chat);
            receipt.setTo(jid + "@reeng/reeng");
        } else if (threadType == 1) {
            receipt.setChatType(ChatMessagePacket.ChatType.groupchat);
            receipt.setTo(jid + "@muc.reeng/reeng");
        } else if (threadType == 3) {
            receipt.setChatType(ChatMessagePacket.ChatType.roomchat);
            receipt.setTo(jid + "@room.reeng/reeng");
        } else if (threadType == 4) {
            receipt.setChatType(ChatMessagePacket.ChatType.chat);
            receipt.setTo(jid + "@broadcast.reeng/reeng");
        }

        String idMessAgeReceipt = receipt.getChatType().toString();
        String content = receipt.getSubType().toString();
        String signature = CryptoHelper.getInstance().createSignature(idMessAgeReceipt, content);
        receipt.setPacketID(signature);
        sendXmppPacket(receipt);
    }

    public void sendPacket(Packet packet) throws XMPPException {
        // Unlike sendXmppPacket, this throws XMPPException when not authenticated instead of silently dropping
        // the packet.
        if (xmppConnection == null || !xmppConnection.isAuthenticated()) {
            throw new XMPPException("");
        }
        // Send exceptions are not caught here and reach the caller.
        xmppConnection.sendPacket(packet);
    }

    public void sendPresence(Presence presence) {
        // The signature is built from getPresenceType() and getSubType() before sending. Every presence sent through here
        // is signed this way.
        presence.setPacketID(CryptoHelper.getInstance().createSignature(presence.getPresenceType().toString(), presence.getSubType().toString()));
        sendXmppPacket(presence);
    }

    /**
     * The authentication check and catch blocks mean callers get no result: a packet sent while
     * not authenticated, or one whose send throws, is lost apart from the log output.
     */
    public void sendXmppPacket(Packet packet) {
        if (!isAuthenticated2()) {
            AppLogger.info(TAG, "sendXmppPacket !isAuthenticated() ???????????????????????");
            return;
        }
        AppLogger.info(TAG, "sendXmppPacket " + packet.toXML());
        try {
            xmppConnection.sendPacket(packet);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ===============================================
     * close, reset connection
     * ===============================================
     */
    public void reinitConnection() {
        // Re-attaches every listener to the existing connection; xmppConnection must be non-null,
        // and the connection listener is only added if the socket is connected.
        registerSaslListener(application);
        registerAllListeners(application);
        registerConnectionListener();
    }

    /**
     * Detaches listeners but leaves the connection, config and ping alarm as they are.
     */
    public void detachListeners() {
        removeConnectionListener();
        removeAllListeners();
        removeSaslListener();
    }

    /**
     * Listeners are removed before the unavailable presence is sent, so the shutdown does not
     * reach them. The config and connection are nulled even when there was no connection, so the
     * next connect rebuilds the config from the current domain and preferences.
     */
    public void disconnect() {
        if (xmppConnection != null) {
            AppLogger.info(TAG, "manual disconnect");
            removeConnectionListener();
            removeAllListeners();
            xmppConnection.disconnect(new Presence(Presence.PresenceType.unavailable));
            notifyDisconnected();
            stopPing();
        }
        connectionConfig = null;
        xmppConnection = null;
    }

    /**
     * Unlike disconnect, this neither removes listeners nor stops the ping alarm; it only closes
     * with an unavailable presence, notifies, and nulls the connection and config.
     */
    public void resetConnection() {
        if (xmppConnection != null) {
            xmppConnection.disconnect(new Presence(Presence.PresenceType.unavailable));
            notifyDisconnected();
        }
        xmppConnection = null;
        connectionConfig = null;
    }

    /**
     * close connectionConfig, xu ly ngay khi chua connect
     */
    public void closeConnection() {
        // Keeps connectionConfig, so a later token login reuses it and only builds a new
        // connection. No state notification happens here; connectByToken's failure path notifies
        // right after.
        if (xmppConnection != null) {
            xmppConnection.disconnect();
            xmppConnection = null;
        }
    }

    public void removeConnectionListener() {
        if (xmppConnection != null) {
            if (connectionErrorListener != null)
                xmppConnection.removeConnectionListener(connectionErrorListener);
            removeSaslListener();
        }
        // The connectivity listener is cleared even when there is no connection.
        NetworkHelper.setConnectivityListener(null);
    }

    /**
     * Fields are nulled even when there is no connection; clearing connectionErrorListener also
     * turns off the ping-timeout report in sendPing.
     */
    public void removeAllListeners() {
        AppLogger.info(TAG, "removeAllListener");
        if (xmppConnection != null) {
            if (presenceListener != null) {
                xmppConnection.removePacketListener(presenceListener);
            }
            if (messageListener != null) {
                xmppConnection.removePacketListener(messageListener);
            }
            if (receiptListener != null) {
                xmppConnection.removePacketListener(receiptListener);
            }
            if (smsListener != null) {
                xmppConnection.removePacketListener(smsListener);
            }
            if (errorListener != null) {
                xmppConnection.removePacketListener(errorListener);
            }
        }
        presenceListener = null;
        messageListener = null;
        receiptListener = null;
        smsListener = null;
        errorListener = null;
        connectionErrorListener = null;
    }

    public void reconnectIfNeeded() {
        // Skips the reconnect while the cache manager reports a connection attempt in progress, so
        // attempts do not overlap.
        if (!application.getCacheManager().isXmppConnecting()) {
            reconnect();
        }
    }

    /**
     * Signs in again by token through IMService (started first when it is not running).
     */
    public void reconnect() {
        if (IMService.isReady()) {
            IMService.getInstance().connectByToken();
        } else {
            IMService.start(application);
        }
    }

    /**
     * xu ly ket noi lai server
     */
    public void changeConnectionConfig() {
        // disconnect nulls the config, so loadConnectionConfig rebuilds it and a changed message
        // domain, SSL preference or ping interval takes effect on the next connect.
        AppLogger.warn(TAG, "change config xmpp");
        disconnect();
        loadConnectionConfig();
    }

    /*=========================get utility method===================================*/
    public boolean isConnected() {
        if (xmppConnection == null) {
            return false;
        }
        boolean isConnected = xmppConnection.isConnected();
        return isConnected;
    }

    /**
     * Gate used by most senders: the connection must exist, be connected and be authenticated.
     */
    public boolean isAuthenticated2() {
        return isConnected() && xmppConnection.isAuthenticated();
    }

    /**
     * Synchronized on the instance, so two token logins cannot run at once. An already
     * authenticated connection only triggers notifyConnected and returns, without re-registering
     * listeners or restarting the ping. Every other path ends in the finally block, which handles
     * failure or success.
     */
    @TargetApi(11)
    public synchronized void connectByToken(ApplicationController mApplication, String username,
                                            String token) {
        AppLogger.info(TAG, "[VIETTEL] connect to server by token");
        application = mApplication;
        // A missing config, as after disconnect or resetConnection, is rebuilt before the username
        // and token are set on it.
        if (connectionConfig == null) {
            loadConnectionConfig();
        }
        String reason = "default";
        connectionConfig.setUsername(username);
        connectionConfig.setToken(token);
        // An existing connection object is reused; only a null one is replaced.
        if (xmppConnection == null) {
            xmppConnection = new AppXMPPConnection(connectionConfig, application);
        }
        if (xmppConnection.isAuthenticated()) {
            AppLogger.info(TAG, "[VIETTEL] call reconnectByToken but already authenticated --> return now");
            notifyConnected();
            return;
        }
        boolean isSuccess = false;
        try {
            loginStartTime = System.currentTimeMillis();
            AppLogger.debug(TAG, "statistics_connection[] login begin: ");
            // Listeners are attached before connectAndLogin so packets arriving during login are
            // handled.
            registerSaslListener(application);
            registerAllListeners(application);
            xmppConnection.connectAndLogin();
            isSuccess = true;
            AppLogger.info(TAG, "login successful");
            registerConnectionListener();
            // The reason "token" lets sendClientInfo skip the send when version and language are
            // unchanged.
            sendAvailablePresence("token");
        } catch (final IllegalStateException ex) {
            reason = ex.getMessage();
        } catch (XMPPException xe) {
            xe.printStackTrace();
            reason = xe.getMessage();
            XMPPError error = xe.getXMPPError();
            if (error != null) {
                int code = error.getCode();
                // Codes 401 and 409 lock the account: the lock is reported with a localized
                // message, the account is locked, the connection is reset and a reconnect is
                // tried. The finally block still runs afterwards with isSuccess false.
                if (code == 401 || code == 409) {
                    AccountManager accountManager = mApplication.getAccountManager();
                    ServiceReporter.reportLockAccount(mApplication, accountManager.getJidNumber(),
                            accountManager.getToken(),
                            mApplication.getString(ErrorMessageMapper.getErrorMessageRes(code)));
                    accountManager.lockAccount(mApplication);
                    resetConnection();
                    reconnectIfNeeded();
                }
            }
        } catch (Exception ex) {
            reason = "Exception " + ex.getMessage();
            AppLogger.info(TAG, "connectByToken  " + ex.toString());
            ex.printStackTrace();
        } finally {
            String phoneNumber = username;
            ContactManager contactManager = application.getContactManager();
            // On any failure the connection is closed, listeners are told it is disconnected, the
            // ping alarm is cancelled and the failed-login counter goes up by one.
            if (!isSuccess) {
                closeConnection();
                notifyDisconnected();
                stopPing();
                // Numbers in MiscConstants.PhoneNumbers.phoneNumberList also get an analytics
                // event carrying the failure reason and time.
                if (MiscConstants.PhoneNumbers.phoneNumberList.contains(phoneNumber)) {
                    AppLogger.info(TAG, "VIP error " + phoneNumber + " - " + reason);
                    String screenName = application.getString(R.string.ga_category_vip) + phoneNumber.substring(6);
                    application.sendEvent(screenName, reason,
                            TimeHelper.getDateTimeLog(System.currentTimeMillis()));
                }
                // Example: a stored 2 becomes 3; sendLoginStatus sends this value after the next
                // successful login and resets it to 0.
                int countFailLogin = preferences.getInt("PREF_COUNT_LOGIN_FAIL", 0);
                countFailLogin++;
                AppLogger.info(TAG, "countLoginfail: " + countFailLogin);
                preferences.edit().putInt("PREF_COUNT_LOGIN_FAIL", countFailLogin).apply();
            } else {
                // notify connected
                notifyConnected();
                // loginStartTime is set at the start of the try, so this holds after any attempt
                // that got that far; the delta is only logged.
                if (loginStartTime > 0) {
                    long finishTime = System.currentTimeMillis();
                    long delta = finishTime - loginStartTime;
                    AppLogger.debug(TAG, "[perform] login success: " + delta);
                    AppLogger.debug(TAG, "[perform] login network type: " + NetworkHelper.getNetworkTypeName());
                }
                // The ping alarm starts only after a successful login; the already-authenticated
                // early return does not restart it.
                restartPing();
                contactManager.startInfoThread();
                // khoi tao task upload avatar
                ReengAccount reengAccount = application.getAccountManager().getCurrentAccount();
                // A pending avatar with a non-empty local path is uploaded after login.
                // executeOnExecutor with the thread pool lets the upload run alongside other
                // AsyncTasks; platforms before API 11 only offer execute().
                if (reengAccount.isAvatarPending() && !TextUtils.isEmpty(reengAccount
                        .getAvatarPath())) {
                    AvatarUploadTask avatarUploadTask = new AvatarUploadTask(application,
                            reengAccount.getAvatarPath());
                    if (DeviceUtils.isHoneycombOrLater())
                        avatarUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        avatarUploadTask.execute();
                }
                // A cover image is uploaded only when one exists, is not yet uploaded and has a
                // non-empty local path, using the same executor choice as the avatar.
                ImageProfile cover = application.getImageProfileBusiness().getCurrentImageProfile();
                if (cover != null && !cover.isUploaded() && !TextUtils.isEmpty(cover.getImagePathLocal())) {
                    CoverUploadTask coverUploadTask = new CoverUploadTask(application, cover.getImagePathLocal());
                    if (DeviceUtils.isHoneycombOrLater())
                        coverUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        coverUploadTask.execute();
                }
            }
        }
    }

}
