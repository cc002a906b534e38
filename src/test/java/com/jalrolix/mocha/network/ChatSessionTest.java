/*
 * Runs a signed-up user's chat session end to end against the servers in HostApplication.servers.
 * AppLauncher starts the app, and a code login through HistoryManager stores a token. Closing the
 * connection and creating IMService then checks that the service signs in again with that token.
 * The first test ends with deactivation from Settings; the second makes the server forget the
 * token and expects the account locked and the lock logged. waitFor joins the app's background
 * network work to the main looper.
 */
package com.jalrolix.mocha.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.launch.AppLauncher;
import com.jalrolix.mocha.ui.PopupButtonFragment;
import com.jalrolix.standin.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The chat session of a signed-up user: token login through IMService, then log out from settings. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {

    @Test
    public void aSignedUpUserComesOnlineByTokenAndLogsOutFromSettings() throws Exception {
        // Each test uses a number of its own, so accounts and presence on the servers stay apart.
        String jid = "67077126411";
        ChatServer chat = HostApplication.servers.chat;
        // The launch is used only for the running Application it leaves behind.
        ApplicationController app = (ApplicationController) AppLauncher.start().getApplication();
        // the code login the code screen makes (the code is what genotp sends by SMS)
        String code = HostApplication.servers.accounts.issueCode(jid);
        // The test expects getProgress to carry 200 for a login the server accepted.
        assertEquals(200, app.getHistoryManager().loginByCode(app, jid, code, "TL").getProgress());
        assertTrue(app.getAccountManager().isValidAccount());
        // the session drops; the service signs in again with the stored token
        app.getNetworkManager().closeConnection();
        // Waiting until the number is offline first means the later online check can only pass
        // through a new login.
        waitFor(() -> !chat.isOnline(jid));
        Robolectric.buildService(IMService.class).create();
        IMService.getInstance().connectByToken();
        // Both sides must agree: the server sees the number online and the client reports itself
        // authenticated.
        waitFor(() -> chat.isOnline(jid) && app.getNetworkManager().isAuthenticated2());

        // Settings > deactivate account > OK
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_deactive_account_view).performClick();
        // The click shows the confirmation as a dialog fragment, which is committed only when the
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        PopupButtonFragment confirm = null;
        // The last PopupButtonFragment found is used; with none, confirm stays null and the click
        // below throws.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof PopupButtonFragment) {
                confirm = (PopupButtonFragment) f;
            }
        }
        confirm.getDialog().findViewById(R.id.popup_yes_btn).performClick();
        // The logout finishes off the main thread, so the test polls until Settings is finishing
        // before it reads what it started.
        waitFor(() -> settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(app.getAccountManager().isValidAccount());
        // Deactivation must also remove the token on the account server.
        assertNull(HostApplication.servers.accounts.tokenOf(jid));
        waitFor(() -> !chat.isOnline(jid));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLocksTheAccountAndIsReported() throws Exception {
        String jid = "67077126412";
        ApplicationController app = (ApplicationController) AppLauncher.start().getApplication();
        String code = HostApplication.servers.accounts.issueCode(jid);
        assertEquals(200, app.getHistoryManager().loginByCode(app, jid, code, "TL").getProgress());
        app.getNetworkManager().closeConnection();
        // The token is forgotten after the connection closes, so the stored token is stale when
        // the service retries.
        HostApplication.servers.accounts.forgetToken(jid);
        Robolectric.buildService(IMService.class).create();
        IMService.getInstance().connectByToken();
        // 401: the account is locked (no longer valid) and the lock is reported over HTTP
        waitFor(() -> !app.getAccountManager().isValidAccount());
        // Each log entry is a map of form fields; the one wanted has the sendlog path and this
        // number as username.
        waitFor(() -> HostApplication.servers.api.logs().stream().anyMatch(
                log -> "/ReengBackendBiz/sendlog".equals(log.get("path")) && jid.equals(log.get("username"))));
        assertFalse(app.getNetworkManager().isAuthenticated2());
        assertFalse(HostApplication.servers.chat.isOnline(jid));
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not looper time: each pass runs the main looper's
        // pending work, checks the condition, then sleeps 20 ms so background threads can
        // progress. The assertion fails with "timed out" once 10 s have passed, and an exception
        // thrown by the condition ends the wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
