/*
 * Tracks whether the app is visible to the user. notifyForeground and notifyBackground flip
 * inBackground and report it to ApplicationController.setInForeground. They send an availability
 * presence through XmppConnectionManager only on a real change, or when forced. If the connection
 * is not authenticated, a background change is kept in backgroundPending instead of being sent.
 * updateForegroundState must be called before isAppForeground, which only returns the last
 * computed value; the other flags are stored and read as callers set them.
 */
package com.jalrolix.mocha.manager;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;

/**
 * Keeps whether the app is seen by the user: the activity on top, window focus, screen and
 * keyguard state, the quick reply popup. The screens report their start, stop and focus here;
 * going to foreground or background is passed on to the chat server as an availability presence.
 */
public class AppStateManager {
    private static final String TAG = AppStateManager.class.getSimpleName();
    private ApplicationController application;
    /**
     * Starts true, so the first notifyForeground counts as a change and sends a presence.
     */
    private boolean inBackground = true;
    private boolean appWentToBg = false;
    private boolean windowFocus = false;
    private boolean backPressed = false;
    private boolean screenStateFlag = false;
    private boolean appStateFlag = false;
    private boolean quickReplyShowing = false;
    private boolean foregroundNotified = false;
    private boolean backgroundPending = false;
    private boolean appForeground = false;
    private String topActivityName = "";
    private Activity activeActivity;

    public AppStateManager(ApplicationController application) {
        this.application = application;
    }

    /**
     * An activity came to the front: the app is in the foreground again. The server is told only
     * when the app was in the background before.
     */
    public void notifyForeground(Activity activity, boolean force) {
        if (activity != null) {
            // The name stays the previous one when the activity is null.
            topActivityName = activity.getClass().getCanonicalName();
            activeActivity = activity;
        }
        boolean wasBackground = inBackground;
        inBackground = false;
        appWentToBg = false;
        application.setInForeground(true);
        // Moving between two screens of the app calls notifyForeground while already in the
        // foreground, so nothing is sent unless force is set.
        if (wasBackground || force) {
            AppLogger.info(TAG, "notifyForeground " + topActivityName);
            // false means "available in the foreground" for sendAvailability.
            sendAvailability(false);
        }
    }

    /**
     * The app left the screen (home, screen off, another app).
     */
    public void notifyBackground(Activity activity, boolean force) {
        boolean wasForeground = !inBackground;
        inBackground = true;
        appWentToBg = true;
        // Focus is cleared because no window of the app is shown any more.
        windowFocus = false;
        application.setInForeground(false);
        if (wasForeground || force) {
            AppLogger.info(TAG, "notifyBackground " + (activity == null ? "" : activity.getClass().getSimpleName()));
            sendAvailability(true);
        }
    }

    private void sendAvailability(boolean background) {
        XmppConnectionManager xmpp = application.getNetworkManager();
        // Only an authenticated connection is sent to; foregroundNotified then records whether the
        // last state sent was foreground.
        if (xmpp != null && xmpp.isAuthenticated2()) {
            xmpp.sendAvailability(background);
            foregroundNotified = !background;
            backgroundPending = false;
        } else {
            // A foreground change is not kept for later: it sets backgroundPending to false, which
            // also drops an earlier background that was never sent.
            backgroundPending = background;
        }
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public boolean isAppInBackground() {
        return inBackground;
    }

    public boolean isAppWentToBg() {
        return appWentToBg;
    }

    public boolean isAppVisible() {
        return !inBackground;
    }

    /**
     * Recomputes the foreground state read right after by isAppForeground: in the foreground when
     * a screen is shown and the screen is on.
     */
    public void updateForegroundState() {
        // With a screen shown but the display off, the result is false.
        appForeground = !inBackground && isScreenOn();
    }

    public boolean isAppForeground() {
        return appForeground;
    }

    public void setForegroundNotified(boolean foregroundNotified) {
        this.foregroundNotified = foregroundNotified;
    }

    public boolean isForegroundNotified() {
        return foregroundNotified;
    }

    public void setBackgroundPending(boolean backgroundPending) {
        this.backgroundPending = backgroundPending;
    }

    public boolean isBackgroundPending() {
        return backgroundPending;
    }

    public boolean isXmppConnecting() {
        return XmppConnectionManager.getConnectionState() == 1;
    }

    public boolean hasWindowFocus() {
        return windowFocus;
    }

    public void setWindowFocus(boolean windowFocus) {
        this.windowFocus = windowFocus;
    }

    public boolean isBackPressed() {
        return backPressed;
    }

    public void setBackPressed(boolean backPressed) {
        this.backPressed = backPressed;
    }

    public boolean isScreenStateFlag() {
        return screenStateFlag;
    }

    public void setScreenStateFlag(boolean screenStateFlag) {
        this.screenStateFlag = screenStateFlag;
    }

    public boolean isAppStateFlag() {
        return appStateFlag;
    }

    public void setAppStateFlag(boolean appStateFlag) {
        this.appStateFlag = appStateFlag;
    }

    public boolean isQuickReplyShowing() {
        return quickReplyShowing;
    }

    public void setQuickReplyShowing(boolean quickReplyShowing) {
        this.quickReplyShowing = quickReplyShowing;
    }

    public String getTopActivityName() {
        // Returns an empty string, never null.
        return topActivityName == null ? "" : topActivityName;
    }

    /**
     * The quick reply reports whether the user went on into the app (active) from it.
     */
    public void setActivityActive(Activity activity, boolean active) {
        // An inactive report does nothing here; going to background is handled by
        // onActivityStopped.
        if (active) {
            notifyForeground(activity, false);
        }
    }

    public void onActivityStopped(Activity activity, boolean active) {
        // The recorded activity is cleared only when it is the one stopping, so a screen recorded
        // after it by notifyForeground is kept.
        if (activeActivity == activity) {
            activeActivity = null;
        }
        // active true means the user is still in the app, so the stop does not count as going to
        // the background.
        if (!active) {
            notifyBackground(activity, false);
        }
    }

    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the screen counts as on.
        return pm == null || pm.isInteractive();
    }

    public boolean isScreenLocked() {
        KeyguardManager km = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a KeyguardManager the screen counts as unlocked.
        return km != null && km.isKeyguardLocked();
    }

    public boolean isScreenLocker() {
        return isScreenLocked();
    }

    public boolean isInCall() {
        TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager, or when reading the call state throws SecurityException, the
        // result is false.
        try {
            return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return false;
        }
    }
}
