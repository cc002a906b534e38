/*
 * Signs a number in the way the sign-up screen does, then waits until the app is usable. It asks
 * the accounts server for a code and runs loginByCode on a background thread. It then polls until
 * that thread has stored its result, checks that the result's progress is 200, and polls again
 * until the chat server sees the number online and the app reports its data ready. waitFor is the
 * polling loop the chat tests share: each pass first runs the main looper's pending tasks, so work
 * the app posts there can finish before the condition is read.
 */
package com.jalrolix.mocha.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.network.connection.RequestInfo;

import org.robolectric.Shadows;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Signs a number in as the sign-up screen does: a code from the server, then LoginBusiness.loginByCode. */
final class ChatSignIn {
    private ChatSignIn() {
    }

    static void signIn(final ApplicationController app, final String number) throws Exception {
        // Without a region argument, every sign-in uses "TL".
        signIn(app, number, "TL");
    }

    /** region: the country picked at sign-up (the account's region). */
    static void signIn(final ApplicationController app, final String number, final String region) throws Exception {
        final String code = HostApplication.servers.accounts.issueCode(number);
        final AtomicReference<RequestInfo> result = new AtomicReference<RequestInfo>();
        // The login runs off the test thread, so the test thread stays free to idle the main
        // looper in waitFor while the login is in progress.
        Thread login = new Thread(new Runnable() {
            public void run() {
                result.set(app.getHistoryManager().loginByCode(app, number, code, region));
            }
        });
        login.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.get() != null;
            }
        });
        // The result's label is the failure message, so a refused login reports the server's text
        // rather than only the numbers.
        assertEquals(result.get().getLabel(), 200, result.get().getProgress());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HostApplication.servers.chat.isOnline(number) && app.isDataReady();
            }
        });
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Pending main-looper work runs before every check, including the first, so a
            // condition that posted work makes true can pass without sleeping.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that becomes true
            // on the last pass still succeeds.
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
