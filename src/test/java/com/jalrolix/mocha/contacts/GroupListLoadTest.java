package com.jalrolix.mocha.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import com.jalrolix.mocha.activity.ContactListActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J1: the contact screen's group list, opened before the app's data is ready, loads once it is (one app per JVM). */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class GroupListLoadTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void theGroupListLoadsWhenDataComesAfterAPauseAndResume() {
        // opened while the app's data is still loading (no account yet), paused and resumed without a stop
        ActivityController<ContactListActivity> screen = Robolectric.buildActivity(ContactListActivity.class).setup();
        screen.get().openRegisterVip();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View spinner = screen.get().findViewById(R.id.fragment_group_loading_progressbar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        screen.pause().resume();

        SignedIn.as(app, "67077339101"); // the login loads the data
        assertTrue(SignedIn.await(() -> spinner.getVisibility() == View.GONE));
    }
}
