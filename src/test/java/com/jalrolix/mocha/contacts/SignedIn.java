/*
 * Signs a test's app in through its own code login and supplies the polling helper that the job
 * tests wait with. As the test Application, it clears three helper singletons before the host's
 * onCreate, and again before each login. as waits for the start's loading, gets a code from the
 * accounts server, logs in with region TL and waits for the token. otherUser signs a number in on
 * the server only.
 */
package com.jalrolix.mocha.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.helper.api.UserProfileManager;
import com.jalrolix.mocha.manager.ContactManager2;
import com.jalrolix.standin.Accounts;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Account setup for the job tests, through the app's own login: the server issues the code (what
 * the SMS carries) and LoginBusiness logs in with it, as the code screen does. Also the tests'
 * Application (@Config(application = SignedIn.class)): the host's, started without the helpers an
 * earlier test's Application left behind.
 */
public class SignedIn extends HostApplication {
    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the host's startup builds those helpers with this
        // Application.
        forgetEarlierApps();
        super.onCreate();
    }

    /** Signs the app in as the number; returns the account once the login gave it its token. */
    public static ReengAccount as(ApplicationController app, String number) {
        // a user reaches the code screen only after the start's data thread has loaded the
        // messages, the block list and the stickers
        assertTrue("start not done", await(() -> app.getMessageManager().isMessageLoaded()
                && app.getBlockChecker().isBlockListLoaded() && app.getDataManager().getStickyCollections() != null));
        forgetEarlierApps(); // again: an earlier test's threads may still have made them
        String code = HostApplication.servers.accounts.issueCode(number);
        // The login result's progress must be 200; any other value fails here before the token
        // wait.
        assertEquals(200, app.getHistoryManager().loginByCode(app, number, code, "TL").getProgress());
        // The token arrives after loginByCode returns, so it is polled for.
        assertTrue("no token after login", await(() -> app.getAccountManager().getCurrentUser().getToken() != null));
        return app.getAccountManager().getCurrentUser();
    }

    /**
     * The helpers below keep the Application they were first made with; a phone process has one,
     * but each test here gets a new one, so those made in an earlier test are dropped.
     */
    private static void forgetEarlierApps() {
        // Each class's static field named instance is set to null. A missing field fails setup
        // with IllegalStateException rather than going unnoticed.
        for (Class<?> type : new Class<?>[]{ContactRequestHelper.class, UserProfileManager.class, ContactManager2.class}) {
            try {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Another person who has the app (signed in once on the server). */
    public static void otherUser(String number) {
        Accounts accounts = HostApplication.servers.accounts;
        // Issues and redeems a code on the server alone; the app under test is not signed in as
        // this number.
        accounts.loginByCode(number, accounts.issueCode(number));
    }

    /** Polls the condition for up to 10 s, letting the main looper run between tries. */
    public static boolean await(BooleanSupplier condition) {
        // The deadline is 10000 ms of wall-clock time, tried about every 50 ms plus the time the
        // idling takes.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the work posted to the main thread, such as toasts and adapter
            // updates, before each check.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, which the callers' assertTrue turns into
                // a failure.
                return false;
            }
        }
        // One last try after the deadline, so a condition met during the final sleep still counts.
        return condition.getAsBoolean();
    }
}
