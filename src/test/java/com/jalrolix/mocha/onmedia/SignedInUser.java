/*
 * Shared setup for the media tests. signIn logs a number in through the app's history manager with
 * a code from HostApplication.servers.accounts, waits until the account manager reports a valid
 * account, and saves a name on it. token logs a second number in on the server only, leaving the
 * app's account untouched. await polls a condition while advancing Robolectric's main looper, and
 * tap sends a down and an up touch through the window. signIn must run before any screen that
 * needs an account is built.
 */
package com.jalrolix.mocha.onmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.network.connection.RequestInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test setup of the media jobs: makes the number the app's valid account through the app's own
 * code login (the stand-in issues the code, LoginBusiness logs in with it) and a name, a
 * bounded wait and a finger's tap on a screen.
 */
public final class SignedInUser {
    private SignedInUser() {
    }

    public static ApplicationController signIn(String number) {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        String code = HostApplication.servers.accounts.issueCode(number);
        // The RequestInfo's progress carries the login's status code. Anything but 200 fails here,
        // with the label as the message.
        RequestInfo result = app.getHistoryManager().loginByCode(app, number, code, "TL");
        assertEquals(result.getLabel(), 200, result.getProgress());
        // Polled rather than asserted, because validity can depend on work the login left on the
        // main looper.
        await("the account is valid", () -> app.getAccountManager().isValidAccount());
        // the personal-info step: the name is saved as PersonalInfoFragment saves it
        ReengAccount account = app.getAccountManager().getCurrentAccount();
        // Each number gets its own name, for example "User 67077130011".
        account.setName("User " + number);
        app.getAccountManager().saveUser(account);
        return app;
    }

    /** Another user of the stand-in, signed in there only (a friend who posts). */
    public static String token(String number) {
        String code = HostApplication.servers.accounts.issueCode(number);
        // Returns whatever the server's loginByCode gives for the freshly issued code.
        return HostApplication.servers.accounts.loginByCode(number, code);
    }

    /** Runs the main looper (its clock 100 ms a step) until the condition holds, at most 10 s. */
    public static void await(String what, Callable<Boolean> condition) {
        // The deadline is wall-clock time, not looper time. Each round sleeps at least 20 ms, so
        // there are at most about 10000 / 20 = 500 rounds, and the looper moves on by at most
        // about 50 s.
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked before idling, so one that already holds returns at once
            // without running the looper.
            while (!condition.call()) {
                assertTrue("timed out: " + what, System.currentTimeMillis() < end);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Only Exceptions are caught. The timeout's AssertionError is an Error and passes
            // straight through, while an exception from the condition or from the sleep is
            // rethrown as an AssertionError named after the wait.
            throw new AssertionError(what, e);
        }
    }

    /** A finger on the middle of the view, where a control's word lies over its image: the tap must reach it. */
    public static void tap(Activity screen, View view) {
        // Integer half of the width: for example 50 for a 100-pixel view, and 50 again for 101.
        tap(screen, view, view.getWidth() / 2);
    }

    /** A finger at x along the view's middle line (x from the view's left). */
    public static void tap(Activity screen, View view, int x0) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates: a view at window x 200 tapped at x0 30 gives x 230.
        float x = at[0] + x0;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The touch is sent through the decor view, not to the view itself, so whatever lies on
        // top at that point receives it, as a real finger would.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event keeps the down time and is stamped 50 ms later, making one short press.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the click handlers and anything they post before the caller checks the
        // result.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
