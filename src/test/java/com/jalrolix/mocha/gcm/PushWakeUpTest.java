/*
 * Signs in and waits until the server holds the device's push registration, then drops the
 * connection. It pushes and creates by hand the services Android would start, polling until the
 * chat server sees the number online. The notification and its content intent are checked. The
 * account is then deactivated from settings through its confirmation popup, after which the same
 * push must be refused. Every wait goes through SignedInUser.await with a label, and server state
 * is read from HostApplication.servers.
 */
package com.jalrolix.mocha.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.onmedia.SignedInUser;
import com.jalrolix.mocha.ui.PopupButtonFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Push wake-up: the chat server pushes a "206" to the token the app registered at sign-up; the push
 * receiver hands it to the listener service, which wakes the IM service and its connection and shows
 * the home-tab notification. Once the account is deactivated from the settings, the server has no token to push to.
 */
@RunWith(RobolectricTestRunner.class)
public class PushWakeUpTest {
    /**
     * The one number this test signs in, registers and deactivates.
     */
    private static final String ME = "67077119231";

    @Test
    public void aHomeTabPushToTheRegisteredTokenWakesTheConnectionAndIsNotified() {
        final ApplicationController app = SignedInUser.signIn(ME);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (IMService.isReady()) {
            Robolectric.buildService(IMService.class).create(); // an earlier test's service belongs to its own app
        }
        SignedInUser.await("the push token is registered",
                () -> HostApplication.servers.accounts.deviceInfoOf(ME).get("reeng:iq:gcm.regId") != null);
        app.getNetworkManager().disconnect(); // the phone lost its connection meanwhile
        // Checked on the server side, so the wake-up is shown to reconnect from offline.
        SignedInUser.await("the connection is down", () -> !HostApplication.servers.chat.isOnline(ME));

        // push returns true while the token is held; the same call is expected to return false
        // after deactivation at the end.
        assertTrue(HostApplication.servers.chat.push(ME, "{\"code\":\"206\",\"receiver\":\"" + ME + "\",\"content\":\"New hot posts\"}"));

        // the receiver starts the listener service, whose task starts the IM service; Android
        // creates the services started
        SignedInUser.await("the connection is back", () -> {
            // Each poll takes at most one started service off the queue. First comes the listener
            // service, whose startCommand leads to the IM service start, and a later poll creates
            // that one.
            Intent started = Shadows.shadowOf(app).getNextStartedService();
            if (started != null && GcmMochaListenerService.class.getName().equals(started.getComponent().getClassName())) {
                // startCommand(0, 1) passes no flags and start id 1, which runs the listener's
                // handling of the pushed intent.
                Robolectric.buildService(GcmMochaListenerService.class, started).create().startCommand(0, 1);
            } else if (started != null && IMService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(IMService.class, started).create();
            }
            // Only the server's online state ends the wait.
            return HostApplication.servers.chat.isOnline(ME);
        });
        // Looked up by id 5000, the id under which the test expects this notification.
        SignedInUser.await("the home-tab notification", () -> Shadows.shadowOf(notifications).getNotification(5000) != null);
        Notification shown = Shadows.shadowOf(notifications).getNotification(5000);
        assertEquals("New hot posts", Shadows.shadowOf(shown).getContentText().toString());
        // The pending intent's saved intent shows where a tap leads: the home activity with tab
        // extra 2.
        Intent opens = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(2, opens.getIntExtra("HOME_TAB", -1));

        // Settings > deactivate account > OK: the server forgets the push token with the account
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_deactive_account_view).performClick();
        // Idling lets the confirmation popup be added to the fragment manager before it is
        // searched.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            // The popup's yes button confirms the deactivation.
            if (f instanceof PopupButtonFragment) {
                ((PopupButtonFragment) f).getDialog().findViewById(R.id.popup_yes_btn).performClick();
            }
        }
        // Waits for both the settings screen to finish and the server to drop the token.
        SignedInUser.await("the account is gone", () -> settings.isFinishing() && HostApplication.servers.accounts.tokenOf(ME) == null);
        assertFalse(HostApplication.servers.chat.push(ME, "{\"code\":\"206\",\"receiver\":\"" + ME + "\",\"content\":\"New hot posts\"}"));
    }
}
